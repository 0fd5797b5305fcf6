package at.prilara.vda;

/**
 * Automatically generated file. DO NOT MODIFY
 **/
public final class R {
    private R() {
    }
}
