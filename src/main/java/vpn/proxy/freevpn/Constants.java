/*
 * Shared constants for the VPN code: the numeric opcodes that lead each comma-separated command on
 * the local socket, the status strings the controller replies with, the flags the service puts in
 * Message.arg1, and keys for intent extras and shared preferences.
 */
package vpn.proxy.freevpn;

public final class Constants {
    /**
     * Compared with the second space-separated field of an authentication reply, as in "AUTH ERR
     * ".
     */
    public static final String ERR = "ERR";
    public static final String OK = "OK";

    /**
     * Holds the same name as the literal that HidemeClient binds and HidemeService connects to.
     * Those classes use the literal, so editing this value alone changes neither of them.
     */
    public static final String sockname = "hideme.sock";

    /**
     * Intent extra key for the Messenger that receives status replies.
     */
    public static final String MESSENGER = "M";

    /**
     * Opcodes sent as the first comma-separated field of a command over the local socket.
     */
    public static final int START = 1;
    public static final int STOP = 2;
    public static final int STATUS = 3;
    /**
     * startVpn sends this opcode as the literal "4," with the tun descriptor attached.
     */
    public static final int TUNFD = 4;
    public static final int SHOWRATE = 5;
    public static final int GAMEDONE = 6;
    public static final int GETFREETIME = 7;

    //For USED VPN status
    public static final String VPN_IDLE = "VPN_IDLE";
    public static final String VPN_CONNECTED = "VPN_CONNECTED";
    public static final String RATE_COUNT_DOWN = "RATE_COUNT_DOWN";
    public static final String HAS_RATED = "HAS_RATED";

    public static final int FLAG_VPN_IDLE = 1;
    public static final int FLAG_VPN_CONNECT_OK = 2;
    public static final int FLAG_VPN_CONNECT_FAIL = 3;

    public static final String PREF_NEXT_RATE_REMIND = "PREF_NEXT_RATE_REMIND";
    public static final String PREF_NEXT_SEND_SOCIAL = "PREF_NEXT_SEND_SOCIAL";

    public static final String PREF_COUNTRY_SHORT = "countryShort";
    public static final String PREF_COUNTRY_LONG = "countryLong";
    public static final String PREF_APPOPEN = "appOpen";
    public static final String PREF_CONNECTED = "connect_count";

    public static final String VPN_ACTION = "vpn_action";
    public static final String PREF_RATED = "rated";

    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PREF_SERVERS = "servers";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";


    public static final String StartAppid = "YOUR_STARTAPP_APP_ID";
    public static final String StartAppDevid = "YOUR_STARTAPP_DEV_ID";
    public static final String Product_30d1 = "io.hideme.30d.1";
    public static final long START_SHOW_SHARE_VIEWS = 10000000;

}
