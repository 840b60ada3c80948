/*
 * Resolves a SIP server name into an ordered list of host addresses. call() queries the SRV record
 * under the UDP or TCP SIP prefix chosen by the protocol type, then queries A records for each SRV
 * target and stores address:port with that SRV entry's priority and weight. If the SRV query
 * fails, it queries A records for the name itself; if that also fails, it uses InetAddress
 * resolution. Both fallback paths store a bare address with priority and weight zero. Results are
 * sorted and handed out one at a time through DNSContainer.getNextHost. Failures are kept as a
 * BSError for getError.
 */
package org.lansavel.broadsoft.transport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.BSUtils;
import org.lansavel.util.MmxLog;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DNSResolver
{
	private static final boolean LOCAL_LOGD = true;

	static final String TCPPREFIX = "_sip._tcp.";
	static final String UDPPREFIX = "_sip._udp.";

	public enum ProtocolType
	{
		UDP,
		TCP
	}

	public class DNSRecord implements Comparable<DNSRecord>
	{
		private String host;
		private int priority;
		private int weight;

		public DNSRecord(String host, int priority, int weight)
		{
			this.host = host;
			this.priority = priority;
			this.weight = weight;
		}

		public String getHost()
		{
			return host;
		}

		@Override
		public int compareTo(DNSRecord o)
		{
			// Orders by ascending priority, then ascending weight, so (10,5) sorts before (10,60)
			// and (20,0) after both; equal pairs give 0.
			int ret = 1;
			if(priority == o.priority)
			{
				if(weight == o.weight)
				{
					ret = 0;
				}
				else if(weight <= o.weight)
				{
					ret = -1;
				}
			}
			else if(priority <= o.priority)
			{
				ret = -1;
			}
			return ret;
		}
	}

	public static class DNSContainer
	{
		/**
		 * Count of hosts already handed out; it is never reset, so a container is read through
		 * only once.
		 */
		private int index = 0;
		private List<DNSRecord> items;

		public DNSContainer()
		{
			items = new ArrayList<DNSRecord>();
		}

		public synchronized void addItem(DNSRecord item)
		{
			items.add(item);
		}

		/**
		 * Get next host:port from DNS SRV sequence.
		 * @return Host string, or null when the list is exhausted
		 */
		public synchronized String getNextHost()
		{
			String host = null;
			ListIterator<DNSRecord> itr = items.listIterator();
			// Skips the first index records, so with three records the fourth call finds nothing
			// and returns null.
			for(int i=0; itr.hasNext(); i++)
			{
				if(i < index)
					itr.next();
				else
					break;
			}
			// Nothing left past the current index yields null
			if(itr.hasNext())
			{
				++index;
				host = itr.next().getHost();
			}
			return host;
		}

		public synchronized void sort()
		{
			Collections.sort(items);
		}
	}

	/**
	 * Replaced with an empty container by every setServer call.
	 */
	DNSContainer m_answers;
	private String m_server;
	private ProtocolType m_type;
	/**
	 * Stays null unless a lookup step fails.
	 */
	private BSError mError;

	public DNSResolver(String server, ProtocolType type)
	{
		setServer(server, type);
	}

	public void setServer(String server, ProtocolType type)
	{
		m_server = server;
		m_type = type;
		m_answers = new DNSContainer();
	}

	public DNSResolver call()
	{
		// Tags the calling thread's name with a token from BSUtils.getNextToken.
		Thread.currentThread().setName(getClass().getSimpleName() + " {" + BSUtils.getNextToken() + "}");
		Lookup l_a;
		Lookup l_srv;
		if (LOCAL_LOGD) MmxLog.d("Server to resolve: " + m_server);
		// The SRV query name is the protocol prefix followed by the server, for example
		// "_sip._tcp." plus the domain.
		String srv = (m_type == ProtocolType.UDP ? UDPPREFIX : TCPPREFIX) + m_server;
		try
		{
			l_srv = new Lookup(srv, Type.value("SRV"));
			l_srv.run();
			if(l_srv.getResult() == Lookup.SUCCESSFUL)
			{
				Record[] r_srvs = l_srv.getAnswers();
				for(int i = 0; i < r_srvs.length; i++)
				{
					// Each answer is cast to SRVRecord, and its additional name is looked up as an
					// A record.
					l_a = new Lookup(((SRVRecord) r_srvs[i]).getAdditionalName(), Type.value("A"));
					l_a.run();
					if(l_a.getResult() == Lookup.SUCCESSFUL)
					{
						Record[] r_as = l_a.getAnswers();
						for(int j = 0; j < r_as.length; j++)
						{
							// Stores entries shaped as address:port, taking the port, priority and
							// weight from the SRV record that named this target.
							m_answers.addItem(new DNSRecord(r_as[j].rdataToString() + ":" + Integer.toString(((SRVRecord) r_srvs[i]).getPort()), ((SRVRecord) r_srvs[i]).getPriority(), ((SRVRecord) r_srvs[i]).getWeight()));
						}
					} 
					else
					{
						// A failed A lookup is recorded and the remaining targets are still tried.
						mError = new BSError("IO", "DNS A lookup failed: " + l_a.getResult());
					}
				}
				// The error stands only when no target resolved.
				if(!m_answers.items.isEmpty())
					mError = null;
			} 
			else // No SRV container
			{
				if (LOCAL_LOGD) MmxLog.d("DNSResolver: DNS SRV lookup failed: " + l_srv.getResult() + ", trying A lookup.");
				l_a = new Lookup(m_server, Type.value("A"));
				l_a.run();
				if(l_a.getResult() == Lookup.SUCCESSFUL)
				{
					Record[] r_as = l_a.getAnswers();
					for(int i = 0; i < r_as.length; i++)
					{
						// Entries from this path carry no port and have zero priority and weight.
						m_answers.addItem(new DNSRecord(r_as[i].rdataToString(), 0, 0));
					}
				} 
				else // No A record, fall back to native resolution
				{
					if (LOCAL_LOGD) MmxLog.d("DNSResolver: DNS A lookup failed: " + l_a.getResult() + ", trying native lookup.");
					try
					{
						// getHostAddress gives the bare address.
						m_answers.addItem(new DNSRecord(InetAddress.getByName(m_server).getHostAddress(), 0, 0));
					} catch (UnknownHostException e)
					{
						mError = new BSError("IO", e.getMessage());
						return this;
					}
				}
			}
		} catch (TextParseException e)
		{
			// Thrown by the Lookup constructor for a malformed name; returning here skips the
			// sort.
			mError = new BSError("IO", e.getMessage());
			return this;
		}
		// Sorting happens only on paths that reach here, before any getNextHost call.
		m_answers.sort();
		return this;
	}

	public BSError getError()
	{
		return mError;
	}

	public DNSContainer getDNSContainer()
	{
		return m_answers;
	}

}
