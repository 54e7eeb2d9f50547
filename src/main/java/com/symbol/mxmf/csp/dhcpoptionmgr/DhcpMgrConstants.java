/*
 * Holds names, option codes, result codes and intent action strings for the option manager. The
 * int option codes are what handleParameter queues into opList and what commitOperationMode
 * switches on. The result codes are what the characteristic methods return.
 */
package com.symbol.mxmf.csp.dhcpoptionmgr;

public class DhcpMgrConstants {

    /**
     * The same name is written as a literal in updateCharError, so changing this constant does not
     * change that error text.
     */
    public static final String DHCP_OPTION_MGR_TLC      = "DhcpOptionMgr";

    public static final String OPTION = "Option";
    public static final String OP_STATE = "State";
    public static final String OP_VALUE = "Value";

    public static final String HOSTNAME_TLC             = "HostName";
    public static final String USERCLASS_TLC            = "UserClass";
    public static final String BroadcastAddr_TLC        = "BroadcastAddr";
    public static final String NTPServer_TLC            = "NTPServer";
    public static final String TFTPSERNAME_TLC          = "TFTPSerName";
    public static final String TFTPSerAddr_TLC          = "TFTPSerAddr";
    public static final String DomainSearch_TLC         = "DomainSearch";
    public static final String BootFile_TLC             = "BootFile";

    /**
     * These are case labels in commitOperationMode's switch, and Java requires case labels to be
     * distinct. Two equal values would stop compilation, so a changed value must stay unique.
     */
    public static final int HOST_NAME           = 12;
    public static final int BROADCAST_ADD       = 28;
    public static final int NTP_SERVER          = 42;
    public static final int VENDOR_ENCAPSULATED = 43;
    public static final int VENDOR_CLASS_ID     = 60;
    public static final int USER_CLASS          = 77;
    public static final int TFTP_SERVER_NAME    = 66;
    public static final int BOOT_FILE_NAME      = 67;
    public static final int DOMAIN_SEARCH       = 119;
    public static final int TFTP_SERVER_ADD     = 150;
    public static final int VENDOR_SPECIFIC1    = 186;
    public static final int VENDOR_SPECIFIC2    = 188;

    public static final String DSD_VERSION = "5.0";

    /**
     * handleParameter, handleQuery and commitOperationMode return ERROR or SUCCESS, and callers
     * compare the result against these values.
     */
    public static int ERROR = 0;
    public static int SUCCESS = 1;
    public static int EXCEPTION = 2;

    /**
     * Intent action strings kept as text constants. The commit path above sends an explicit
     * component intent rather than one of these actions.
     */
    public static final String INTENT_RESTART_DHCP       = "com.symbol.intent.RESTART_DHCP";

    public static final String INTENT_HOST_NAME          = "com.symbol.intent.HOSTNAME_CHANGE";
    public static final String INTENT_USER_CLASS         = "com.symbol.intent.DHCP_OPTION_77";
    public static final String INTENT_BROADCAST_ADD      = "com.symbol.intent.BROADCAST_ADDR";
    public static final String INTENT_NTP_SERVER         = "com.symbol.intent.NTP_SERVER";
    public static final String INTENT_TFTP_SER_NAME      = "com.symbol.intent.TFTP_SERVER_NAME";
    public static final String INTENT_TFTP_SERVER_ADD    = "com.symbol.intent.TFTP_SERVER_ADD";
    public static final String INTENT_BOOT_FILE          = "com.symbol.intent.BOOT_FILE_NAME";
    public static final String INTENT_DOMAIN_SEARCH      = "com.symbol.intent.DOMAIN_SEARCH";
    public static final String INTENT_VEN_EN_OP          = "com.symbol.intent.VENDOR_EN_OPTION";
}
