/*
 * Holds an encrypted server reply: encrypted payload, base64 IV, numeric result code and an
 * optional error message.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class EncryptedServerResponse {
    private String encData = null;
    private String ivB64 = null;
    /**
     * -1 by default, so a response whose code is never set counts as a failure and not as success.
     */
    private Integer code = -1;
    private String errorMsg = null;

    public String getErrorMessage(){
        return errorMsg;
    }

    public void setErrorMessage(String errorMsg){
        this.errorMsg = errorMsg;
    }

    public String getEncData() {
        return encData;
    }

    public void setEncData(String encData) {
        this.encData = encData;
    }

    public String getIvB64() {
        return ivB64;
    }

    public void setIvB64(String ivB64) {
        this.ivB64 = ivB64;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public boolean isCode(Integer c){

        // Compares by value and treats two nulls as equal.
        return code == null ? c == null : code.equals(c);
    }

    public boolean isErrorWithMsg(){
        // 107: error carrying a message for the user
        return 107 == code;
    }

    public boolean isSuccess(){
        return code == 0;
    }

    public boolean hasFailure(){
        return code != 0;
    }

    public boolean isEmpty(){
        // A null or zero-length payload counts as empty.
        return encData == null || encData.length() <= 0;
    }
}
