/*
 * Exposes a native list of DnsDomain values, reached through ovpncliJNI, as a Java List. Each
 * public List method forwards to a private do* helper, which passes swigCPtr and this to a native
 * call. add, remove and removeRange bump modCount so that iterators inherited from AbstractList
 * can detect changes made while iterating. The native list is freed in delete() only when
 * swigCMemOwn is set, and delete() then zeroes swigCPtr so a second call does nothing.
 */
package net.alrolin.ovpn3;

import java.util.AbstractList;
import java.util.RandomAccess;

public class DnsOptions_DomainsList extends AbstractList<DnsDomain> implements RandomAccess {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  protected DnsOptions_DomainsList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DnsOptions_DomainsList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Hands the native pointer to the caller. Ownership is cleared before delete(), so delete() only
   * zeroes swigCPtr and frees nothing. A null argument returns 0, and a wrapper that does not own
   * its memory throws.
   */
  protected static long swigRelease(DnsOptions_DomainsList obj) {
    long ptr = 0;
    if (obj != null) {
      if (!obj.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned");
      ptr = obj.swigCPtr;
      obj.swigCMemOwn = false;
      obj.delete();
    }
    return ptr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ovpncliJNI.delete_DnsOptions_DomainsList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Reserves room for the whole array before appending, so the native storage need not grow one
   * element at a time.
   */
  public DnsOptions_DomainsList(DnsDomain[] initialElements) {
    this();
    reserve(initialElements.length);

    for (DnsDomain element : initialElements) {
      add(element);
    }
  }

   /**
    * There is no reserve call here, because an Iterable's element count is not known in advance.
    */
   public DnsOptions_DomainsList(Iterable<DnsDomain> initialElements) {
    this();
    for (DnsDomain element : initialElements) {
      add(element);
    }
  }

  public DnsDomain get(int index)  {
    return doGet(index);
  }

  public DnsDomain set(int index, DnsDomain e) {
    return doSet(index, e);
  }

  /**
   * Returns true every time, since each call appends one element.
   */
  public boolean add(DnsDomain e) {
    modCount++;
    doAdd(e);
    return true;
  }

  public void add(int index, DnsDomain e) {
    modCount++;
    doAdd(index, e);
  }

  public DnsDomain remove(int index) {
    modCount++;
    return doRemove(index);
  }

  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  public int size() {
    return doSize();
  }

  public int capacity() {
    return doCapacity();
  }

  public void reserve(int n) {
    doReserve(n);
  }

  public DnsOptions_DomainsList() {
    this(ovpncliJNI.new_DnsOptions_DomainsList__SWIG_0(), true);
  }

  public DnsOptions_DomainsList(DnsOptions_DomainsList other) {
    this(ovpncliJNI.new_DnsOptions_DomainsList__SWIG_1(DnsOptions_DomainsList.getCPtr(other), other), true);
  }

  public boolean isEmpty() {
    return ovpncliJNI.DnsOptions_DomainsList_isEmpty(swigCPtr, this);
  }

  public void clear() {
    ovpncliJNI.DnsOptions_DomainsList_clear(swigCPtr, this);
  }

  /**
   * Builds a native list holding count copies of value.
   */
  public DnsOptions_DomainsList(int count, DnsDomain value) {
    this(ovpncliJNI.new_DnsOptions_DomainsList__SWIG_2(count, DnsDomain.getCPtr(value), value), true);
  }

  private int doCapacity() {
    return ovpncliJNI.DnsOptions_DomainsList_doCapacity(swigCPtr, this);
  }

  private void doReserve(int n) {
    ovpncliJNI.DnsOptions_DomainsList_doReserve(swigCPtr, this, n);
  }

  private int doSize() {
    return ovpncliJNI.DnsOptions_DomainsList_doSize(swigCPtr, this);
  }

  private void doAdd(DnsDomain x) {
    ovpncliJNI.DnsOptions_DomainsList_doAdd__SWIG_0(swigCPtr, this, DnsDomain.getCPtr(x), x);
  }

  private void doAdd(int index, DnsDomain x) {
    ovpncliJNI.DnsOptions_DomainsList_doAdd__SWIG_1(swigCPtr, this, index, DnsDomain.getCPtr(x), x);
  }

  /**
   * The removed element comes back as an owning wrapper (true), so deleting the returned DnsDomain
   * frees its native memory.
   */
  private DnsDomain doRemove(int index) {
    return new DnsDomain(ovpncliJNI.DnsOptions_DomainsList_doRemove(swigCPtr, this, index), true);
  }

  /**
   * Passes false, so the returned DnsDomain does not own its native memory and deleting it frees
   * nothing.
   */
  private DnsDomain doGet(int index) {
    return new DnsDomain(ovpncliJNI.DnsOptions_DomainsList_doGet(swigCPtr, this, index), false);
  }

  /**
   * The returned wrapper is marked as owning (true) its native object.
   */
  private DnsDomain doSet(int index, DnsDomain val) {
    return new DnsDomain(ovpncliJNI.DnsOptions_DomainsList_doSet(swigCPtr, this, index, DnsDomain.getCPtr(val), val), true);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    ovpncliJNI.DnsOptions_DomainsList_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

}
