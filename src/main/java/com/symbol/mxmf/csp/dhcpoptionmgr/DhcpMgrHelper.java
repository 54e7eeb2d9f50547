/*
 * Builds an XML response describing the DHCP options of the currently connected network by reading
 * Android system properties. queryDhcpSystemProp first checks for a connected network, then fills
 * two shared static maps from system property names to "code-Name" strings, one for settable
 * options and one for read-only ones, and walks each map to emit a characteristic per option.
 * Settable options always report a State and a Value, while read-only options appear only when
 * their value is non-empty. Both maps are cleared at the end of each successful query, so every
 * call rebuilds them for whichever network is active then.
 */
package com.symbol.mxmf.csp.dhcpoptionmgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.symbol.tool.xmlparser.XmlDoc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DhcpMgrHelper {
	private static final String TAG = "DhcpMgrHelper";
	/**
	 * Settable options keyed by property name; each value joins the option code and the element
	 * name with a hyphen, for example "12-HostName".
	 */
	private static Map<String, String> dhcpProp = new HashMap<String, String>();
	/**
	 * Read-only options in the same form; they are filled only for Wi-Fi, Ethernet or VPN, so the
	 * map stays empty for other network types.
	 */
	private static Map<String, String> dhcpROProp = new HashMap<String, String>();
	
	public static String queryDhcpSystemProp(Context context, XmlDoc rspCharDoc) {
		int networkType  = getActiveNetwork(context);
		// Holds the enabled option codes; an option counts as enabled when its code appears
		// anywhere in this text, since the check below is a substring test.
		String enabledParams = getProp(context, "persist.service.dhcp.enabledopt");
		String eleVal;
		String data;
		
		if(networkType!=-1){
			data =  XmlDoc.formDocOpen();
		    data += XmlDoc.formCharOpen("DhcpOptionMgr");
		    
			// Both loaders must run before the loops below read the maps.
			loadDhcpPropData(networkType);	
			loadDhcpROProp(networkType);
		    
			//for "dhcp" option		
			String[] mapVal;
			// Elements are emitted in HashMap iteration order, not in option code order.
			for(String elementName: dhcpProp.keySet()){
				// Splits "119-DomainSearch" into code "119" at index 0 and element name
				// "DomainSearch" at index 1.
				mapVal = dhcpProp.get(elementName).split("-");
				
				// The domain search list is stored across numbered properties 1 to 5; part 1 is
				// always taken and later parts only when non-empty, so parts "a.com", "", "b.com"
				// yield "a.com,b.com".
				if(elementName.equals("dhcp.wlan0.domainsearchlist") || 
				   elementName.equals("dhcp.eth0.domainsearchlist")  ||
				   elementName.equals("dhcp.ppp0.domainsearchlist")){
					eleVal = getProp(context, elementName+"1");
					if (getProp(context, elementName+"2").length()>0){
						eleVal+= ","+ getProp(context, elementName+"2");
					}
					if (getProp(context, elementName+"3").length()>0){
						eleVal+= ","+ getProp(context, elementName+"3");
					}
					if (getProp(context, elementName+"4").length()>0){
						eleVal+= ","+ getProp(context, elementName+"4");
					}
					if (getProp(context, elementName+"5").length()>0){
						eleVal+= ","+ getProp(context, elementName+"5");
					}						
				}else{
					eleVal = getProp(context, elementName);
				}
				
			    data += XmlDoc.formCharOpen(mapVal[1]);		
				// State is "1" when the option code is enabled and "2" otherwise.
				data += XmlDoc.formParm(mapVal[1]+"State", (enabledParams.contains(mapVal[0]))? "1":"2");
				data += XmlDoc.formParm(mapVal[1]+"Value", eleVal);
				data += XmlDoc.formCharClose();
			}
			
			//for "dhcp-readonly" option
			for(String elementName: dhcpROProp.keySet()){
				mapVal = dhcpROProp.get(elementName).split("-");
				// DNS servers span numbered properties 1 to 4 and vendor info spans 1 to 2, joined
				// with commas in the same way as the domain search list.
				if(elementName.equals("dhcp.wlan0.dns") || 
				   elementName.equals("dhcp.eth0.dns")  ||
				   elementName.equals("dhcp.ppp0.dns")){
					Log.i(TAG,"dhcpROProp MAP inside dns");

					eleVal = getProp(context, elementName+"1");
					if (getProp(context, elementName+"2").length()>0){
						eleVal += "," + getProp(context, elementName+"2");
					}
					if (getProp(context, elementName+"3").length()>0){
						eleVal += "," + getProp(context, elementName+"3");
					}
					if (getProp(context, elementName+"4").length()>0){
						eleVal += "," + getProp(context, elementName+"4");
					}
				}else if(elementName.equals("dhcp.wlan0.vendorInfo")    || 
						    elementName.equals("dhcp.eth0.vendorInfo")  ||
						    elementName.equals("dhcp.ppp0.vendorInfo")){
					eleVal = getProp(context, elementName+"1");
					if (getProp(context, elementName+"2").length()>0){
						eleVal += "," + getProp(context, elementName+"2");
					}	
				}else{
					eleVal = getProp(context, elementName);
				}
				
				// Read-only options with no value are left out of the response entirely.
				if(eleVal != null && eleVal.length()>0){
					data += XmlDoc.formCharOpen(mapVal[1]);
					data += XmlDoc.formParm(mapVal[1]+"Value", eleVal);
					data += XmlDoc.formCharClose();
				}
			}
			data += XmlDoc.formCharClose();
			data += XmlDoc.formDocClose();
			// Clearing here stops entries for a previous interface from surviving into the next
			// query.
			dhcpProp.clear();
			dhcpROProp.clear();
		}else{
			// With no connected network the document carries only an error characteristic tagged
			// with DhcpMgrConstants.DSD_VERSION.
			data =  XmlDoc.formDocOpen();
		    data += XmlDoc.formCharError("DhcpOptionMgr", DhcpMgrConstants.DSD_VERSION,
                      "No active network to query data");
		    data += XmlDoc.formDocClose();
		}
		return data;
	}	
	
    /**
     * Reads one system property by name through reflection; it returns null if loading the class,
     * finding the method or the call fails.
     */
    public static String getProp(Context context, String key) {
	    String ret = null;
	    try {
	    	// android.os.SystemProperties is hidden, so it is reached via reflection
	    	Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
		    Method get = c.getMethod("get", String.class);
		    ret = (String) get.invoke(null, key); 
	    } catch (Exception ignored) {}
		return ret;
	 }	
	
	/**
	 * Reports the ConnectivityManager type constant of the active network.
	 */
	private static int getActiveNetwork(Context ctx){
	    ConnectivityManager connectivityMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = connectivityMgr.getActiveNetworkInfo();
	    // -1 means there is no connected network. Any other connected type still gets the common
	    // options, but it gets interface-specific entries only for Wi-Fi, Ethernet or VPN (ppp0).
	    return activeNetwork != null && activeNetwork.isConnected() ? activeNetwork.getType() : -1;
	}	

	/**
	 * Loads nine options common to all networks, then two interface-specific ones whose property
	 * names depend on the network type.
	 */
	private static void loadDhcpPropData(int netType){
		dhcpProp.put("net.hostname" , "12-HostName") ;
		dhcpProp.put("dhcp.NTP.servers" , "42-NTPServer") ;
		dhcpProp.put("persist.service.dhcp.vendorid" , "60-VendorClassId") ;
		dhcpProp.put("dhcp.tftpsname" , "66-TFTPServerName") ;
		dhcpProp.put("dhcp.bootfile_name" , "67-BootFile") ;
		dhcpProp.put("dhcp.userclass" , "77-UserClass") ;
		dhcpProp.put("dhcp.tftpserverlist" , "150-TFTPServerAddr") ;
		dhcpProp.put("dhcp.venspec1" , "186-VendorSpecific1") ;
		dhcpProp.put("dhcp.venspec2" , "188-VendorSpecific2") ;
		if (netType==ConnectivityManager.TYPE_WIFI){
		  dhcpProp.put("dhcp.wlan0.broadcastaddress" , "28-BroadcastAddr") ;
		  dhcpProp.put("dhcp.wlan0.domainsearchlist" , "119-DomainSearch") ;
		} 
		else if (netType==ConnectivityManager.TYPE_ETHERNET){
		  dhcpProp.put("dhcp.eth0.broadcastaddress" , "28-BroadcastAddr") ;
		  dhcpProp.put("dhcp.eth0.domainsearchlist" , "119-DomainSearch") ;
		} 
		else if (netType==ConnectivityManager.TYPE_VPN){
		  dhcpProp.put("dhcp.ppp0.broadcastaddress" , "28-BroadcastAddr") ;
		  dhcpProp.put("dhcp.ppp0.domainsearchlist" , "119-DomainSearch") ;
		}	
	}
	
	private static void loadDhcpROProp(int netType){
    	if (netType==ConnectivityManager.TYPE_WIFI){
    		dhcpROProp.put("dhcp.wlan0.mask" , "1-SubnetMask") ;
    		dhcpROProp.put("dhcp.wlan0.gateway" , "3-Routers") ;
    		dhcpROProp.put("dhcp.wlan0.dns" , "6-DomainNameServer") ;
    		dhcpROProp.put("dhcp.wlan0.domain" , "15-DomainName") ;
    		dhcpROProp.put("dhcp.wlan0.vendorInfo" , "43-VendorInfo") ;
    		dhcpROProp.put("dhcp.wlan0.leasetime" , "51-DhcpLeaseTime") ;
    		
    	} 
    	else if (netType==ConnectivityManager.TYPE_ETHERNET){
    		dhcpROProp.put("dhcp.eth0.mask" , "1-SubnetMask") ;
    		dhcpROProp.put("dhcp.eth0.gateway" , "3-Routers") ;
    		dhcpROProp.put("dhcp.eth0.dns" , "6-DomainNameServer") ;
    		dhcpROProp.put("dhcp.eth0.domain" , "15-DomainName") ;
    		dhcpROProp.put("dhcp.eth0.vendorInfo" , "43-VendorInfo") ;
    		dhcpROProp.put("dhcp.eth0.leasetime" , "51-DhcpLeaseTime") ;
    	} 
    	else if (netType==ConnectivityManager.TYPE_VPN){
    		dhcpROProp.put("dhcp.ppp0.mask" , "1-SubnetMask") ;
    		dhcpROProp.put("dhcp.ppp0.gateway" , "3-Routers") ;
    		dhcpROProp.put("dhcp.ppp0.dns" , "6-DomainNameServer") ;
    		dhcpROProp.put("dhcp.ppp0.domain" , "15-DomainName") ;
    		dhcpROProp.put("dhcp.ppp0.vendorInfo" , "43-VendorInfo") ;
    		dhcpROProp.put("dhcp.ppp0.leasetime" , "51-DhcpLeaseTime") ;
    	}
	}
}
