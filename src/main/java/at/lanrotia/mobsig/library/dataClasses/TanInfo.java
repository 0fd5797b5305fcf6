/*
 * Display data for one authorization request: reference value, identification URL, validity text
 * and document count, plus a progress bar attached later. The reference value and URL are final,
 * while the count and progress bar can change after construction.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.widget.ProgressBar;

public class TanInfo {
    private final String referenceValue;
    private final String identificationURL;
    private String validTo;
    private int numberOfDocuments;

    /**
     * Volatile, so a progress bar set on one thread is seen by reads on another thread without
     * extra locking.
     */
    private volatile ProgressBar mProgressBar;

    public TanInfo(String referenceValue, String identificationURL, String validTo, int numberOfDocuments) {
        this.referenceValue = referenceValue;
        this.identificationURL = identificationURL;
        this.validTo = validTo;
        this.numberOfDocuments = numberOfDocuments;
        mProgressBar = null;
    }


    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.mProgressBar = progressBar;
    }

    public String getReferenceValue() {
        return referenceValue;
    }

    public String getIdentificationURL() {
        return identificationURL;
    }

    public String getValidTo() {
        return validTo;
    }

    public int getNumberOfDocuments() {
        return numberOfDocuments;
    }

    public void setNumberOfDocuments(int numberOfDocuments) {
        this.numberOfDocuments = numberOfDocuments;
    }
}
