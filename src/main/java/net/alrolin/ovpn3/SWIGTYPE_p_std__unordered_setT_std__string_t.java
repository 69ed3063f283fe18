/*
 * Keeps a native address as an opaque handle that the static helpers read back unchanged.
 */
package net.alrolin.ovpn3;

public class SWIGTYPE_p_std__unordered_setT_std__string_t {
  private transient long swigCPtr;

  protected SWIGTYPE_p_std__unordered_setT_std__string_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_std__unordered_setT_std__string_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__unordered_setT_std__string_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Gives back the address without zeroing the field, so the wrapper still holds it; null yields
   * 0.
   */
  protected static long swigRelease(SWIGTYPE_p_std__unordered_setT_std__string_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
