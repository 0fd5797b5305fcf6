package at.prilara.oegvat.common;

public final class R {
  private R() {
  }
}
