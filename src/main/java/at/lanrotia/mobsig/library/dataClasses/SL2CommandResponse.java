/*
 * Extends SL2Response with a command string that is set after construction; the constructor only
 * stores the success flag in the inherited field.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class SL2CommandResponse extends SL2Response{
    private String command;

    public SL2CommandResponse(boolean bResult) {
        successful = bResult;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
