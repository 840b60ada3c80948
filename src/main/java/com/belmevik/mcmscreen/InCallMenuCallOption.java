package com.belmevik.mcmscreen;

import android.content.Context;

import java.util.ArrayList;

/**
 * Options shown in the in-call menu. fromInt maps integers by ordinal, so reordering or inserting
 * constants changes which integer selects which option.
 */
public enum InCallMenuCallOption {
    NONE,
    SPEAKER,
    SPEAKER_OFF,
    MUTE,
    UNMUTE,
    END,
    HOLD,
    RESUME,
    NEW(ItemType.SUBMENU),
    SWAP,
    TRANSFER(ItemType.SUBMENU),
    BIND_TRANSFER,
    CONFERENCE,
    BREAK_CONFERENCE,
    ANSWER,
    DECLINE,
    //Submenu options
    SUBMENU_NEW_PHONEBOOK(ItemType.SUBITEM),
    SUBMENU_NEW_GROUPDIR(ItemType.SUBITEM),
    SUBMENU_NEW_PERSONALDIR(ItemType.SUBITEM),
    SUBMENU_NEW_CALLHISTORY(ItemType.SUBITEM),
    SUBMENU_NEW_KEYPAD(ItemType.SUBITEM);

    public static enum ItemType {
        NORMAL,
        SUBMENU,
        SUBITEM
    }
    /**
     * Marks SUBMENU entries and the SUBITEM entries listed after them; constants built without a
     * type stay NORMAL.
     */
    private ItemType mType = ItemType.NORMAL;
    
    public ItemType getType() {
        return mType;
    }
    /**
     * Enum constants are single shared instances, so this changes the type for every user of that
     * constant for the rest of the process.
     */
    public void setType(ItemType type) {
        mType = type;
    }
    /**
     * Constructor for any default CallOption as they are not submenus nor submenu items
     */
    InCallMenuCallOption() { 
        mType = ItemType.NORMAL;
    }
    /**
     * To set type
     * @param type
     */
    InCallMenuCallOption(ItemType type) {
        mType = type;
    }
    
    /**
     * NONE, ANSWER and DECLINE fall to the default and get an empty string. TRANSFER and
     * BIND_TRANSFER share one label.
     */
    public String getDisplayString(Context context) {
        switch (this) {
            case SPEAKER:
                return context.getString(R.string.in_call_menu_speaker);
            case SPEAKER_OFF:
                return context.getString(R.string.in_call_menu_speaker_off);
            case MUTE:
                return context.getString(R.string.in_call_menu_mute);
            case UNMUTE:
                return context.getString(R.string.in_call_menu_unmute);
            case END:
                return context.getString(R.string.in_call_menu_end_call);
            case HOLD:
                return context.getString(R.string.in_call_menu_hold_call);
            case RESUME:
                return context.getString(R.string.in_call_menu_resume_call);
            case NEW:
                return context.getString(R.string.in_call_menu_new_call);
            case SWAP:
                return context.getString(R.string.in_call_menu_swap);
            case TRANSFER:
            case BIND_TRANSFER:
                return context.getString(R.string.in_call_menu_transfer_call);
            case CONFERENCE:
                return context.getString(R.string.in_call_menu_conference);
            case BREAK_CONFERENCE:
                return context.getString(R.string.in_call_menu_break_conference);
            case SUBMENU_NEW_PHONEBOOK:
                return context.getString(R.string.in_call_menu_phonebook);
            case SUBMENU_NEW_GROUPDIR:
                return context.getString(R.string.in_call_menu_groupdir);
            case SUBMENU_NEW_PERSONALDIR:
                return context.getString(R.string.in_call_menu_personaldir);
            case SUBMENU_NEW_CALLHISTORY:
                return context.getString(R.string.in_call_menu_call_history);
            case SUBMENU_NEW_KEYPAD:
                return context.getString(R.string.in_call_menu_keypad);
            default:
                return "";
        }
    }

    /**
     * Converts integer to corresponding call option enum value.
     * 
     * @param val
     *            valid integer value.
     * @return enum value corresponding to integer value.
     * @throws IllegalArgumentException
     *             if no enum values for given integer.
     */
    public static InCallMenuCallOption fromInt(int val) {
        // Valid values are 0 to 20, the ordinals of the 21 constants. Anything else, including
        // negatives, throws.
        for (InCallMenuCallOption x : InCallMenuCallOption.values()) {
            if (x.ordinal() == val) {
                return x;
            }
        }

        throw new IllegalArgumentException();
    }

    /**
     * Returns a list of call options relevant when no call is selected, depending on the number of calls. 
     * 
     * @param calls - list of current calls displayed in the menu.
     * @return Call Options list.
     */
    public static ArrayList<InCallMenuCallOption> getNoCallMenuOptions(ArrayList<InCallMenuCallInfo> calls) {
        ArrayList<InCallMenuCallOption> res = new ArrayList<InCallMenuCallOption>();
        
        // A null list or two or more calls give an empty list. Zero or one call gives NEW followed
        // by its five subitems.
        if (calls == null || calls.size() > 1) {
            return res;
        }
        
        res.add(InCallMenuCallOption.NEW);
        populateSubMenu(res);        
        
        return res;
    }
    
    /**
     * Returns a list of call options relevant to the current call state and the secondary call state. 
     * 
     * @param callState - the call state of the single call or primary call if you have multiple calls
     * @param secondaryCallState - the call state of the secondary call, if you have multiple calls
     * @return Call Options list.
     */
    public static ArrayList<InCallMenuCallOption> getMenuOptions(
            InCallMenuCallState callState, InCallMenuCallState secondaryCallState) {
        // A null callState throws NullPointerException at the switch. TRANSFERING and INCOMING
        // reach the default and get no options.
        ArrayList<InCallMenuCallOption> options;
        //Populate call menu options depending on the state of the current call.
        switch(callState) {
        case ACTIVE:
            options = getActiveMenuOptions(callState, secondaryCallState);
            break;
        case ON_HOLD:
            options = getHoldMenuOptions(callState, secondaryCallState);
            break;
        case CONFERENCE:
            options = getConferenceMenuOptions(callState, secondaryCallState);
            break;
        case CONFERENCE_HOLD:
            options = getConferenceHoldMenuOptions(callState, secondaryCallState);
            break;
        case CALLING:
            options = getCallingMenuOptions(callState, secondaryCallState);
            break;
        default:
            options = new ArrayList<>();
        }
        return options;
    }


    /**
     * Returns the list of applicable options following criteria: current call is active
     * @param callState
     * @param secondaryCallState
     * @return Call Options list.
     */
    private static ArrayList<InCallMenuCallOption> getActiveMenuOptions(
            InCallMenuCallState callState, InCallMenuCallState secondaryCallState) {
        // Order is HOLD, then NEW with subitems or SWAP, then END, then TRANSFER with subitems,
        // then CONFERENCE. With no secondary call that is 14 entries: HOLD, NEW, 5 subitems, END,
        // TRANSFER, 5 subitems.
        ArrayList<InCallMenuCallOption> res = new ArrayList<>();
        //Initialize call menu options always available.
        res.add(InCallMenuCallOption.HOLD);       
        if (secondaryCallState == null) {
            res.add(InCallMenuCallOption.NEW);
            populateSubMenu(res);                   
        } else if (secondaryCallState == InCallMenuCallState.ON_HOLD) {          
            res.add(InCallMenuCallOption.SWAP);
        } 
        res.add(InCallMenuCallOption.END);
        
        // The same five subitems are appended a second time so that they also follow TRANSFER.
        if (secondaryCallState == null) {
            res.add(InCallMenuCallOption.TRANSFER);
            populateSubMenu(res);
        }
        //Only creates conference when primary is active and secondary 
        //is hold.
        if (secondaryCallState != null &&
            secondaryCallState == InCallMenuCallState.ON_HOLD) {
            // Reached only when the secondary call is on hold. A secondary call in any other state
            // leaves just HOLD and END.
            res.add(InCallMenuCallOption.CONFERENCE);              
        }

        return res;
    }

    /**
     * Returns the list of applicable options following criteria: current call is on hold 
     * @param callState
     * @param secondaryCallState
     * @return Call Options list. 
     */
    private static ArrayList<InCallMenuCallOption> getHoldMenuOptions(
            InCallMenuCallState callState, InCallMenuCallState secondaryCallState) {
        // Same layout as the active case with RESUME first. SWAP needs an active secondary call.
        ArrayList<InCallMenuCallOption> res = new ArrayList<>();
        
        res.add(InCallMenuCallOption.RESUME);

        if (secondaryCallState == null) {
            res.add(InCallMenuCallOption.NEW);
            populateSubMenu(res);            
        } else if (secondaryCallState == InCallMenuCallState.ACTIVE) {      
            res.add(InCallMenuCallOption.SWAP);
        }

        res.add(InCallMenuCallOption.END);
        
        if (secondaryCallState == null) {
            res.add(InCallMenuCallOption.TRANSFER);
            populateSubMenu(res);
        }
        // Unlike the active case, conference is also offered when the secondary call is on hold,
        // so two held calls give RESUME, END, CONFERENCE.
        if (secondaryCallState != null &&
            (secondaryCallState == InCallMenuCallState.ACTIVE ||
            secondaryCallState == InCallMenuCallState.ON_HOLD)) {
            res.add(InCallMenuCallOption.CONFERENCE);              
        }

        return res;
    }



    /**
     * Returns the list of applicable options following criteria: current call state is conference only
     * @param callState
     * @param secondaryCallState
     * @return Call Options list. 
     */
    private static ArrayList<InCallMenuCallOption> getConferenceMenuOptions(
            InCallMenuCallState callState, InCallMenuCallState secondaryCallState) {
        // Both conference lists ignore the secondary call state. The held variant has RESUME where
        // this one has HOLD.
        ArrayList<InCallMenuCallOption> res = new ArrayList<>();
        res.add(InCallMenuCallOption.BREAK_CONFERENCE);      
        res.add(InCallMenuCallOption.END);            
        res.add(InCallMenuCallOption.HOLD);
        return res;
    }

    /**
     * Returns the list of applicable options following criteria: current call state is conference hold only
     * @param callState
     * @param secondaryCallState
     * @return Call Options list. 
     */
    private static ArrayList<InCallMenuCallOption> getConferenceHoldMenuOptions(
            InCallMenuCallState callState, InCallMenuCallState secondaryCallState) {
        ArrayList<InCallMenuCallOption> res = new ArrayList<>();
        res.add(InCallMenuCallOption.BREAK_CONFERENCE);       
        res.add(InCallMenuCallOption.END);             
        res.add(InCallMenuCallOption.RESUME);           
        return res;
    }

    /**
     * Returns the list of applicable options following criteria: A call is in a calling state on the UI
     * @param callState
     * @param secondaryCallState
     * @return Call Options list. 
     */
    private static ArrayList<InCallMenuCallOption> getCallingMenuOptions(
            InCallMenuCallState callState, InCallMenuCallState secondaryCallState) {
        // A call in the calling state can only be ended.
        ArrayList<InCallMenuCallOption> res = new ArrayList<>();
        
        res.add(InCallMenuCallOption.END);              
        
        return res;
    }

    /**
     * Populate new call, transfer call submenu list
     * @param list - list to populate
     */
    private static void populateSubMenu(ArrayList<InCallMenuCallOption> list) {
        // Appends after whatever SUBMENU entry the caller just added. This order puts phonebook
        // last, unlike the declaration order.
        list.add(InCallMenuCallOption.SUBMENU_NEW_GROUPDIR);
        list.add(InCallMenuCallOption.SUBMENU_NEW_PERSONALDIR);
        list.add(InCallMenuCallOption.SUBMENU_NEW_CALLHISTORY);
        list.add(InCallMenuCallOption.SUBMENU_NEW_PHONEBOOK);
        list.add(InCallMenuCallOption.SUBMENU_NEW_KEYPAD);        
    }

}
