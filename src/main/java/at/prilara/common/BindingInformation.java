/*
 * Immutable value object carrying a binding's validity window, service URL, subject and
 * environment. Its toString prints every field for logging.
 */
package at.prilara.common;

import java.util.Date;

public class BindingInformation {
    private final Date validTo;
    private final Date validFrom;
    private final String bindingServiceUrl;
    private final String subject;
    private final BindingEnvironment bindingEnvironment;

    /**
     * The constructor takes validTo before validFrom, the reverse of the usual from-to order, so
     * swapping the two arguments inverts the window without any error.
     */
    public BindingInformation(Date validTo, Date validFrom, String bindingServiceUrl, String subject, BindingEnvironment bindingEnvironment) {
        this.validTo=validTo;
        this.validFrom=validFrom;
        this.bindingServiceUrl=bindingServiceUrl;
        this.subject=subject;
        this.bindingEnvironment=bindingEnvironment;
    }

    public Date getValidTo() {
        return validTo;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public String getBindingServiceUrl() {
        return bindingServiceUrl;
    }

    public BindingEnvironment getBindingEnvironment(){
        return this.bindingEnvironment;
    }

    public String getSubject(){
        return this.subject;
    }

    @Override
    public String toString(){
        // The Date fields are printed through Date.toString, which uses the default time zone.
        return "BindingInformation{" +
                "validTo=" + validTo +
                ", validFrom=" + validFrom +
                ", bindingServiceUrl='" + bindingServiceUrl + '\'' +
                ", subject='" + subject + '\'' +
                ", bindingEnvironment=" + bindingEnvironment +
                '}';
    }

}
