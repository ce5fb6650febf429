package cn.ellarel.common;

/**
 * Plain holder for one chat entry. The constructor stores each argument as given, with no checks
 * or copying.
 */
public class ChatObject {
    public int threadId;
    public String address;
    public int person;
    public String body;
    public int isRead;
    
    /**
     * ChatObject constructor
     * @param _threadId     thread id
     * @param _address      address
     * @param _person       person
     * @param _body         body
     * @param _isRead       is read or not
     */
    public ChatObject(int _threadId, String _address, int _person, String _body, int _isRead) {
        threadId = _threadId;
        address = _address;
        person = _person;
        body = _body;
        isRead = _isRead;
    }
}
