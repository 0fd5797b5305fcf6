/*
 * Reply to a signing-method query with a status and an optional numeric authCode.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuerySigningMethodResponse implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuerySigningMethodResponse.class);

    // status of the message
    public Status status = null;

    // authCode of the response - can be null
    public Integer authCode = null;


    public QuerySigningMethodResponse() {
        // Starts as FAILURE, so hasStatusOk is false until a caller sets status to OK.
        status = Status.FAILURE;
    }


    public boolean hasStatusOk(){
        return status == Status.OK;
    }

}
