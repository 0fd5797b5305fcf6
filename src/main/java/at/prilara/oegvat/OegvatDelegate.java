/*
 * Extends the common Delegate contract with one callback for finishing an activity.
 */
package at.prilara.oegvat;

import at.prilara.common.Delegate;

public interface OegvatDelegate extends Delegate {
  void finishActivity();
}
