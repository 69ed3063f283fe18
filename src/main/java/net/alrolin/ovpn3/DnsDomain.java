package net.alrolin.ovpn3;

public class DnsDomain {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DnsDomain(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DnsDomain obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only when this wrapper owns it; a wrapper from the list's get just
   * forgets its pointer.
   */
  public synchronized void delete() {
    // Repeat calls, including the finalizer's, do nothing once the pointer is zero.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native delete, so no second path frees the same object.
        swigCMemOwn = false;
        ovpncliJNI.delete_DnsDomain(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setDomain(String value) {
    ovpncliJNI.DnsDomain_domain_set(swigCPtr, this, value);
  }

  public String getDomain() {
    return ovpncliJNI.DnsDomain_domain_get(swigCPtr, this);
  }

  public DnsDomain() {
    this(ovpncliJNI.new_DnsDomain(), true);
  }
}
