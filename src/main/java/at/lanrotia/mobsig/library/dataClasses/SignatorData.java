/*
 * Plain holder of signer and certificate details with public mutable fields. Unset boolean fields
 * start false, contractType starts at 0 and the Integer status starts null.
 */
package at.lanrotia.mobsig.library.dataClasses;

import java.util.Date;

public class SignatorData {
    public String csn;
    public String firstfactorId;
    public Integer status;
    public String statustxt;

    public String serialnr;
    public Date validfrom;
    public Date validto;
    public String certificate;

    public String cin;
    public String givenname;
    public String surname;
    public boolean hasPhoneNumber = false;

    public boolean canUpgradeToIDAustriaFull = false;
    public boolean renewable = false;

    public int contractType;
}
