/*
 * Turns text smileys such as ":-)" into inline images. A static table maps each smiley code to a
 * drawable resource. Each instance loads every drawable, scales it to one height, and compiles a
 * single alternation regex from the escaped codes. decorate() runs that regex over the text and
 * lays an ImageSpan over each match. The private helpers and the nested MapReplacer are a second,
 * self-contained way to do the same with a prebuilt drawable map.
 */
package org.lansavel.Chat.XMPP;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lansavel.chatty.R;

public class Emoticons
{
	/**
	 * Smiley code to drawable resource id, shared by all instances; several codes may point at one
	 * image.
	 */
	private final static HashMap<String, Integer> resourceMap;
	private final Pattern pattern;
	/**
	 * Smiley code to the loaded and scaled drawable; it has the same keys as resourceMap, so any
	 * regex match can be looked up here.
	 */
	private final HashMap<String, Drawable> map;
	
	static
	{
		resourceMap = new HashMap<String, Integer>();
		
		resourceMap.put(":-)", R.drawable.emo_im_happy);
		resourceMap.put(":)", R.drawable.emo_im_happy);
		resourceMap.put("=)", R.drawable.emo_im_happy);
		resourceMap.put(":-(", R.drawable.emo_im_sad);
		resourceMap.put(":(", R.drawable.emo_im_sad);
		resourceMap.put(":-D", R.drawable.emo_im_laughing);
		resourceMap.put(":D", R.drawable.emo_im_laughing);
		resourceMap.put("=D", R.drawable.emo_im_laughing);
		resourceMap.put(";-)", R.drawable.emo_im_winking);
		resourceMap.put(";)", R.drawable.emo_im_winking);
		resourceMap.put(":-P", R.drawable.emo_im_tongue_sticking_out);
		resourceMap.put(":P", R.drawable.emo_im_tongue_sticking_out);
		resourceMap.put("x-(", R.drawable.emo_im_yelling); 
		resourceMap.put(":'(", R.drawable.emo_im_crying);
		resourceMap.put(":{}", R.drawable.emo_im_kissing);
		resourceMap.put(":*", R.drawable.emo_im_kissing);
		resourceMap.put(":-*", R.drawable.emo_im_kissing);
		resourceMap.put(":x", R.drawable.emo_im_kissing);
		resourceMap.put(":-x", R.drawable.emo_im_kissing);
		resourceMap.put(":-|", R.drawable.emo_im_undecided);
		resourceMap.put(":-S", R.drawable.emo_im_undecided);
		resourceMap.put(":-O", R.drawable.emo_im_surprised);
		resourceMap.put(":O", R.drawable.emo_im_surprised);
		resourceMap.put(":-0", R.drawable.emo_im_surprised);
		resourceMap.put("O:-)", R.drawable.emo_im_angel);
		resourceMap.put("0:-)", R.drawable.emo_im_angel);
		resourceMap.put(":-X", R.drawable.emo_im_lips_are_sealed);
		resourceMap.put(":X", R.drawable.emo_im_lips_are_sealed);
		resourceMap.put("B-)", R.drawable.emo_im_cool);
		resourceMap.put(":-!", R.drawable.emo_im_foot_in_mouth);
		resourceMap.put(":-$", R.drawable.emo_im_money_mouth);
		resourceMap.put(":-[", R.drawable.emo_im_embarrassed);
		resourceMap.put(":[", R.drawable.emo_im_embarrassed);
		resourceMap.put("o_O", R.drawable.emo_im_wtf);
		resourceMap.put("O_o", R.drawable.emo_im_wtf);
	}
	
	/**
	 * Constructs a new emoticons manager. This manager can be used to replace emoticons by small images in Spannable
	 * objects.
	 * @param context The context used to obtain the resources
	 * @param height The intended height for the emoticon icons. They will be scaled to maintain their relative width.
	 */
	public Emoticons(Context context, int height)
	{
		Resources resources = context.getResources();
		map = new HashMap<String, Drawable>();
		StringBuilder sb = new StringBuilder();
		
		// The order of the alternatives comes from the HashMap's iteration order, and Java regex
		// tries alternatives in the order they were appended.
		for(Map.Entry<String, Integer> entry : resourceMap.entrySet())
		{
			sb.append(escapeRegex(entry.getKey())).append('|');
			Drawable emoticon = resources.getDrawable(entry.getValue());
			int h = emoticon.getIntrinsicHeight();
			int w = emoticon.getIntrinsicWidth();
			// Scales to the requested height and keeps the aspect ratio using integer division,
			// e.g. intrinsic 20x16 with height 24 gives width 20*24/16 = 30.
			emoticon.setBounds(0, 0, w * height / h, height);
			map.put(entry.getKey(), emoticon);
		}
		
		// Drops the trailing '|' left by the loop; the static table is never empty, so there is
		// always one to remove.
		sb.setLength(sb.length() - 1);
		pattern = Pattern.compile(sb.toString());
	}
	
	/**
	 * Replaces emoticon codes in the given text with images. The result is always a new Spannable.
	 * @param text The text to decorate
	 * @return The decorated text, or <code>null</code> if the text is <code>null</code>
	 */
	public Spannable decorate(CharSequence text)
	{
		Spannable result = null;
		
		if(text != null)
		{
			// The result is one character longer than the input, but the input is its prefix, so
			// match offsets taken on text are valid positions in result.
			result = new SpannableString(text + " ");
			Matcher m = pattern.matcher(text);
			while(m.find())
			{
				// The group is always exactly one of the escaped codes, so the lookup finds its
				// drawable.
				Drawable emoticon = map.get(m.group());
				ImageSpan imageSpan = new ImageSpan(emoticon, ImageSpan.ALIGN_BASELINE);
				result.setSpan(imageSpan, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		return result;
	}
	
	private static String escapeRegex(String chars)
	{
		// Character class of backslash, brackets, parentheses, pipe, braces, plus, star, dot,
		// question mark, caret and dollar; the replacement puts a backslash before each such
		// character, e.g. ":-)" becomes ":-\)".
		Pattern escapeRegexPattern = Pattern.compile("[\\\\\\[\\]()|{}+*.?^$]");
		return chars == null ? null : escapeRegexPattern.matcher(chars).replaceAll("\\\\$0");
	}
	
	/**
	 * Splits values into alternating key and value tokens; returns null when values or the
	 * delimiter is null.
	 */
	private static HashMap<String, String> initializeMap(String values, String delimiterRegex)
	{
		HashMap<String, String> map = null;
		
		if(values != null && delimiterRegex != null && delimiterRegex != "")
		{
			String[] list = values.trim().split(delimiterRegex);
			map = new HashMap<String, String>(list.length);
			
			// Populate map backwards so that earlier key/value pairs take precedence
			for(int i = list.length - 2; i >= 0; i -= 2)
				map.put(list[i], list[i + 1]);
		}
		
		return map;
	}
	
	/**
	 * Builds its alternation pattern from the keys of a map that already holds drawables, and uses
	 * ImageSpan's default alignment instead of baseline.
	 */
	private static class MapReplacer
	{
		private final HashMap<String, Drawable> map;
		private final Pattern pattern;
		
		public MapReplacer(HashMap<String, Drawable> map)
		{
			this.map = map;
			pattern = createOrPattern(map.keySet());
		}
		
		public Spannable createSpannable(String text)
		{
			Spannable result = null;
			
			if(text != null)
			{
				// Unlike decorate(), the builder holds exactly the input text, with no trailing
				// space.
				result = new SpannableStringBuilder(text);
				Matcher m = pattern.matcher(text);
				
				while(m.find())
					result.setSpan(new ImageSpan(map.get(m.group())), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			return result;
		}
		
		/**
		 * Each item gets a leading '|', and substring(1) removes only the first one; the
		 * collection must be non-empty for that substring to exist, and a null collection gives a
		 * null pattern.
		 */
		private static Pattern createOrPattern(Collection<?> collection)
		{
			Pattern result = null;
			
			if(collection != null)
			{
				StringBuilder sb = new StringBuilder();
				for(Object item : collection)
					sb.append('|').append(escapeRegex(item.toString()));
				
				result = Pattern.compile(sb.substring(1));
			}
			
			return result;
		}
	}
}
