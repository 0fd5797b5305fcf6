/*
 * Names the two directions a camera can face: back or front.
 */
package at.lanrotia.mobsig.library.qr;

public enum CameraFacing {
  BACK,
  FRONT
}
