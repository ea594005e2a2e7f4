package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.compare.SortDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Sorts map entries by value. Keys with equal values keep the map's iteration order, because
 * Collections.sort and stream sorting are both stable.
 */
public class MapSorter {

    /**
     * sorts the input map by using the results' comparteTo
     *
     * @param map - the input map
     * @param sortDirection - SortDirection ENUM
     * @param <K> Map Keys
     * @param <V> Map Values which need to extend a comparable
     * @return - a new LinkedHashMap with the given ordering
     */
    public static <K,V extends Comparable<? super V>> Map<K,V>
    sortByValue(Map<K,V> map, SortDirection sortDirection) {

        // A SortDirection other than ASC or DESC leaves the list unsorted, so the result follows
        // the input map's iteration order.
        List<Map.Entry<K,V>> list = new LinkedList<>(map.entrySet());

        if (sortDirection.equals(SortDirection.ASC))
            Collections.sort(list, new Comparator<Map.Entry<K,V> >()
            {
                public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                    // A null value throws NullPointerException here.
                    return a.getValue().compareTo(b.getValue());
                }
            });

        if (sortDirection.equals(SortDirection.DESC))
            Collections.sort(list, new Comparator<Map.Entry<K,V> >()
            {
                public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                    return b.getValue().compareTo(a.getValue());
                }
            });

            // LinkedHashMap keeps the sorted order when entries are inserted one by one.
            Map<K,V> result = new LinkedHashMap<>();
            for (Map.Entry<K,V> entry : list)
                result.put(entry.getKey(),entry.getValue());
        return result;
    }


    public static <K, V extends Comparable<? super V>> Map<K, V>
    sortByValueDescending(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list)
            result.put(entry.getKey(), entry.getValue());
        return result;
    }

    public static <K, V extends Comparable<? super V>> List<Map.Entry<K, V>>
    sortedEntries(Map<K, V> map, SortDirection direction) {
        List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                // DESC reverses the order; every other direction sorts ascending.
                if (direction.equals(SortDirection.DESC)) {
                    return b.getValue().compareTo(a.getValue());
                }
                return a.getValue().compareTo(b.getValue());
            }
        });
        return list;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty map. When values tie, the first entry in
     * iteration order wins.
     */
    public static <K, V extends Comparable<? super V>> Map.Entry<K, V> topEntry(Map<K, V> map) {
        return sortedEntries(map, SortDirection.DESC).get(0);
    }

    /**
     * sorts the input map by using the results' comparteTo, we use the java streams API for this one
     *
     * @param map - the input map
     * @param sortDirection - SortDirection ENUM
     * @param <K> Map Keys
     * @param <V> Map Values which need to extend a comparable
     * @return - a new LinkedHashMap with the given ordering
     */
    public static <K,V extends Comparable<? super V>> Map<K,V>
    sortByValueStream(Map<K,V> map, SortDirection sortDirection) {

        Map<K,V> result = new LinkedHashMap<>();

        // Any direction other than DESC sorts ascending.
        if (sortDirection.equals(SortDirection.DESC)) {

            map.entrySet()
                    .stream()
                    .sorted(Map.Entry.<K,V>comparingByValue(Comparator.reverseOrder()))
                    .forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
        } else {
            map.entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByValue())
                    .forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
        }

        return result;
    }

}
