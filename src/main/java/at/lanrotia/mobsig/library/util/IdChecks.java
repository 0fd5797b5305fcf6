package at.lanrotia.mobsig.library.util;

/**
 * Checks only length and character classes; no check digit or registry lookup is involved.
 */
public class IdChecks {

    /**
     * ASCII letters only, so umlauts and other accented letters are rejected; both upper and lower
     * case pass.
     */
    private static boolean IsLetter(char c){
        if ((c >= 65) && (c <= 90)) //A-Z - Grossbuchstaben
            return true;
        else if ((c >= 97) && (c <= 122)) //a-z - Kleinbuchstaben
            return true;
        else
            return false;
    }

    private static boolean IsNumber(char c){
        if ((c >= 48) && (c <= 57)) //0-9
            return true;
        else
            return false;
    }

    /**
     * Checks if the given number conforms to the form of a REIS number.
     *
     * Nine signs: one letter followed by eight digits.
     * Eight signs are never accepted.
     *
     * @param number The number which gets checked
     * @return True if number is valid
     */
    public static boolean IsReis(String number){
        // Length is tested before any charAt, so every index stays in range. A null number throws.
        if (8 == number.length()){
            if (!IsLetter(number.charAt(0))) return false;
            if (!IsNumber(number.charAt(1))) return false;
            if (!IsNumber(number.charAt(2))) return false;
            if (!IsNumber(number.charAt(3))) return false;
            if (!IsNumber(number.charAt(4))) return false;
            if (!IsNumber(number.charAt(5))) return false;
            if (!IsNumber(number.charAt(6))) return false;
            if (!IsNumber(number.charAt(7))) return false;
            return false;

        } else if (9 == number.length()){
            if (!IsLetter(number.charAt(0))) return false;
            if (!IsNumber(number.charAt(1))) return false;
            if (!IsNumber(number.charAt(2))) return false;
            if (!IsNumber(number.charAt(3))) return false;
            if (!IsNumber(number.charAt(4))) return false;
            if (!IsNumber(number.charAt(5))) return false;
            if (!IsNumber(number.charAt(6))) return false;
            if (!IsNumber(number.charAt(7))) return false;
            if (!IsNumber(number.charAt(8))) return false;
        } else {
            return false;
        }
        return true;

    }

    /**
     * Checks if the given number conforms to the form of a PERS number.
     *
     * Nine signs (two letters followed by seven digits) or eight digits
     *
     * @param number The number which gets checked
     * @return True if number is valid
     */
    public static boolean IsPers(String number){

        // Accepted form, for example "12345678".
        if (number.length() == 8){
            if (!IsNumber(number.charAt(0))) return false;
            if (!IsNumber(number.charAt(1))) return false;
            if (!IsNumber(number.charAt(2))) return false;
            if (!IsNumber(number.charAt(3))) return false;
            if (!IsNumber(number.charAt(4))) return false;
            if (!IsNumber(number.charAt(5))) return false;
            if (!IsNumber(number.charAt(6))) return false;
            if (!IsNumber(number.charAt(7))) return false;
        } else if(number.length() == 9){
            if (!IsLetter(number.charAt(0))) return false;
            if (!IsLetter(number.charAt(1))) return false;
            if (!IsNumber(number.charAt(2))) return false;
            if (!IsNumber(number.charAt(3))) return false;
            if (!IsNumber(number.charAt(4))) return false;
            if (!IsNumber(number.charAt(5))) return false;
            if (!IsNumber(number.charAt(6))) return false;
            if (!IsNumber(number.charAt(7))) return false;
            if (!IsNumber(number.charAt(8))) return false;
        } else {
            return false;
        }

        return true;
    }
}
