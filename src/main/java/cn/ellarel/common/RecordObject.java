package cn.ellarel.common;

/**
 * Plain holder for one record entry. The constructor stores each argument as given, nulls
 * included.
 */
public class RecordObject {
    public int send;
    public String time;
    public String msg;
    
    /**
     * RecordObject constructor
     * @param _send     send flag
     * @param _time     time stamp
     * @param _msg      message
     */
    public RecordObject(int _send, String _time, String _msg) {
        send = _send;
        time = _time;
        msg = _msg;
    }
}
