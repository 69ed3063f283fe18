// Stand-in for net.alrolin.ovpn3.ovpncliJNI, the SWIG JNI class whose natives live in the
// OpenVPN 3 library (libovpn3), which can't be had here. Only the natives that the ovpn3 classes
// call. "Native memory" is a map from addresses to Java objects: a DnsDomain is a Domain, a
// std::vector<DnsDomain> a Vector whose slots are the addresses of its elements, so get hands out
// a pointer into the vector while remove and set hand back copies, as in C++. Bad indexes throw
// IndexOutOfBoundsException and null references NullPointerException, as SWIG maps
// std::out_of_range and null arguments.
package net.alrolin.ovpn3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ovpncliJNI {
  private static final class Domain {
    String domain = "";
  }

  private static final class Vector {
    final List<Long> slots = new ArrayList<>();
    int capacity;
  }

  // Finalizers free from their own thread, hence a concurrent map.
  private static final Map<Long, Object> heap = new ConcurrentHashMap<>();
  /**
   * Addresses come from a counter that starts at 1 and are never reused, unlike a C++ allocator,
   * so a freed address can't come to stand for a newer object.
   */
  private static final AtomicLong nextAddress = new AtomicLong();

  private static long alloc(Object value) {
    long address = nextAddress.incrementAndGet();
    heap.put(address, value);
    return address;
  }

  /**
   * Reading an address that was never handed out or has already been deleted throws a
   * NullPointerException here, where the C++ library would have undefined behaviour. The same
   * holds for every native that reads through this method.
   */
  private static <T> T at(long address, Class<T> type) {
    Object value = heap.get(address);
    if (value == null) throw new NullPointerException(type.getSimpleName() + " const & reference is null");
    return type.cast(value);
  }

  private static long copyOf(long domainAddress) {
    Domain copy = new Domain();
    copy.domain = at(domainAddress, Domain.class).domain;
    return alloc(copy);
  }

  private static void checkIndex(boolean inRange) {
    if (!inRange) throw new IndexOutOfBoundsException("vector index out of range");
  }

  // Inserting past the capacity doubles it (at least 1), as libstdc++ does.
  private static void insert(Vector vector, int index, long domainAddress) {
    long copy = copyOf(domainAddress);
    if (vector.slots.size() == vector.capacity) vector.capacity = Math.max(1, vector.capacity * 2);
    vector.slots.add(index, copy);
  }

  public static long new_DnsDomain() {
    return alloc(new Domain());
  }

  /**
   * Deleting an address twice only removes nothing from the map, where a double delete in C++ is
   * undefined.
   */
  public static void delete_DnsDomain(long jarg1) {
    heap.remove(jarg1);
  }

  public static void DnsDomain_domain_set(long jarg1, DnsDomain jarg1_, String jarg2) {
    at(jarg1, Domain.class).domain = jarg2;
  }

  public static String DnsDomain_domain_get(long jarg1, DnsDomain jarg1_) {
    return at(jarg1, Domain.class).domain;
  }

  public static long new_DnsOptions_DomainsList__SWIG_0() {
    return alloc(new Vector());
  }

  public static long new_DnsOptions_DomainsList__SWIG_1(long jarg1, DnsOptions_DomainsList jarg1_) {
    Vector copy = new Vector();
    for (long slot : at(jarg1, Vector.class).slots) copy.slots.add(copyOf(slot));
    copy.capacity = copy.slots.size();
    return alloc(copy);
  }

  public static long new_DnsOptions_DomainsList__SWIG_2(int jarg1, long jarg2, DnsDomain jarg2_) {
    if (jarg1 < 0) throw new IndexOutOfBoundsException("vector count must be positive");
    Vector vector = new Vector();
    for (int i = 0; i < jarg1; i++) vector.slots.add(copyOf(jarg2));
    vector.capacity = jarg1;
    return alloc(vector);
  }

  public static void delete_DnsOptions_DomainsList(long jarg1) {
    DnsOptions_DomainsList_clear(jarg1, null);
    heap.remove(jarg1);
  }

  public static boolean DnsOptions_DomainsList_isEmpty(long jarg1, DnsOptions_DomainsList jarg1_) {
    return at(jarg1, Vector.class).slots.isEmpty();
  }

  public static void DnsOptions_DomainsList_clear(long jarg1, DnsOptions_DomainsList jarg1_) {
    DnsOptions_DomainsList_doRemoveRange(jarg1, jarg1_, 0, DnsOptions_DomainsList_doSize(jarg1, jarg1_));
  }

  public static int DnsOptions_DomainsList_doCapacity(long jarg1, DnsOptions_DomainsList jarg1_) {
    return at(jarg1, Vector.class).capacity;
  }

  public static void DnsOptions_DomainsList_doReserve(long jarg1, DnsOptions_DomainsList jarg1_, int jarg2) {
    if (jarg2 < 0) throw new IndexOutOfBoundsException("vector reserve size must be positive");
    Vector vector = at(jarg1, Vector.class);
    vector.capacity = Math.max(vector.capacity, jarg2);
  }

  public static int DnsOptions_DomainsList_doSize(long jarg1, DnsOptions_DomainsList jarg1_) {
    return at(jarg1, Vector.class).slots.size();
  }

  public static void DnsOptions_DomainsList_doAdd__SWIG_0(long jarg1, DnsOptions_DomainsList jarg1_, long jarg2, DnsDomain jarg2_) {
    Vector vector = at(jarg1, Vector.class);
    insert(vector, vector.slots.size(), jarg2);
  }

  public static void DnsOptions_DomainsList_doAdd__SWIG_1(long jarg1, DnsOptions_DomainsList jarg1_, int jarg2, long jarg3, DnsDomain jarg3_) {
    Vector vector = at(jarg1, Vector.class);
    checkIndex(jarg2 >= 0 && jarg2 <= vector.slots.size());
    insert(vector, jarg2, jarg3);
  }

  public static long DnsOptions_DomainsList_doRemove(long jarg1, DnsOptions_DomainsList jarg1_, int jarg2) {
    Vector vector = at(jarg1, Vector.class);
    checkIndex(jarg2 >= 0 && jarg2 < vector.slots.size());
    long old = copyOf(vector.slots.get(jarg2));
    heap.remove(vector.slots.remove(jarg2));
    return old;
  }

  public static long DnsOptions_DomainsList_doGet(long jarg1, DnsOptions_DomainsList jarg1_, int jarg2) {
    Vector vector = at(jarg1, Vector.class);
    checkIndex(jarg2 >= 0 && jarg2 < vector.slots.size());
    return vector.slots.get(jarg2);
  }

  public static long DnsOptions_DomainsList_doSet(long jarg1, DnsOptions_DomainsList jarg1_, int jarg2, long jarg3, DnsDomain jarg3_) {
    Vector vector = at(jarg1, Vector.class);
    checkIndex(jarg2 >= 0 && jarg2 < vector.slots.size());
    String value = at(jarg3, Domain.class).domain;
    long old = copyOf(vector.slots.get(jarg2));
    at(vector.slots.get(jarg2), Domain.class).domain = value;
    return old;
  }

  public static void DnsOptions_DomainsList_doRemoveRange(long jarg1, DnsOptions_DomainsList jarg1_, int jarg2, int jarg3) {
    List<Long> slots = at(jarg1, Vector.class).slots;
    checkIndex(jarg2 >= 0 && jarg2 <= jarg3 && jarg3 <= slots.size());
    slots.subList(jarg2, jarg3).forEach(heap::remove);
    slots.subList(jarg2, jarg3).clear();
  }
}
