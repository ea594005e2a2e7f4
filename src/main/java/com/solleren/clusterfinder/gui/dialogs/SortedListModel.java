/*
 * Keeps a Swing list model in natural sort order without duplicates by rebuilding its contents
 * through a TreeSet on each add, so elements must be mutually Comparable.
 */
package com.solleren.clusterfinder.gui.dialogs;

import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

import javax.swing.DefaultListModel;

// eliminates duplicate elements - only unique elements
public class SortedListModel<E> extends DefaultListModel<E> {

  private static final long serialVersionUID = 1L;


  // contructors
  public SortedListModel() {
  }


  public SortedListModel(E[] array) {
    // Sorts the caller's array in place.
    Arrays.sort(array);
    this.addAll(Arrays.asList(array));
  }


  public SortedListModel(Collection<? extends E> collection) {
    this.addAll(collection);
  }


  // Methods
  @Override
  public void addElement(E element) {
    // filter out duplicates
    TreeSet<E> list = new TreeSet<>();
    // A null element is dropped; addAll then merges this set again and rebuilds the model.
    int count = this.getSize();
    for (int i = 0; i < count; i++)
      list.add(this.getElementAt(i));

    if (element != null)
      list.add(element);

    this.addAll(list);
  }


  @SuppressWarnings("unchecked")
  @Override
  public void addAll(Collection<? extends E> collection) {
    if (collection.isEmpty()) return;


    // filter out duplicates
    TreeSet<Object> list = new TreeSet<>();
    int count = this.getSize();
    for (int i = 0; i < count; i++)
      list.add(this.getElementAt(i));


    list.addAll(collection);

    // Listeners see the whole list removed, then each element added one at a time.
    this.removeAllElements();
    for (Object object : list) {
      super.addElement((E) object);
    }
  }


  @SuppressWarnings("unchecked")
  @Override
  public void insertElementAt(E element, int index) {
    // The index argument is ignored and the element goes before the first greater one, e.g. 4 into
    // [1, 3, 5] lands at index 2; duplicates are not filtered here.
    int i = 0;
    for (int count = this.getSize(); i < count; i++)
      if ((((Comparable<E>) getElementAt(i)).compareTo(element) > 0)) break;

    super.insertElementAt(element, i);
  }


  /**
   * Returns a new TreeSet copy of the current contents.
   */
  public Collection<? extends E> toSortedSet() {
    TreeSet<E> set = new TreeSet<>();
    int count = this.getSize();
    for (int i = 0; i < count; i++)
      set.add(this.getElementAt(i));
    
    return set;
  }
}
