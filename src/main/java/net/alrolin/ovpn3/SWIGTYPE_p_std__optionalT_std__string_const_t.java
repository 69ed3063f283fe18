/*
 * Wraps a native address as an opaque handle whose value is set only by a constructor and read
 * back through the static helpers.
 */
package net.alrolin.ovpn3;

public class SWIGTYPE_p_std__optionalT_std__string_const_t {
  private transient long swigCPtr;

  protected SWIGTYPE_p_std__optionalT_std__string_const_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_std__optionalT_std__string_const_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__optionalT_std__string_const_t obj) {
    // A null wrapper maps to address 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected static long swigRelease(SWIGTYPE_p_std__optionalT_std__string_const_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
