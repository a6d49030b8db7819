/*
 * Orders operations by listNo as text and, on a tie, by the number after the last underscore in
 * id, so "op_2" precedes "op_11" (2 - 11 = -9) even though "11" sorts before "2" as text.
 */
package com.elnolia.wflow.bo.comparator;

import com.elnolia.wflow.bo.DicOperater;

import java.util.Comparator;

/**
 * 内置比较器使用方法：
 * HashMap<String, DicOperater> operaterMap = new HashMap<String, DicOperater>();
 * List<DicOperater> dicOperaterList = new ArrayList<DicOperater>(operaterMap.values());
 * Collections.sort(dicOperaterList, new ComparatorDicOperater());
 */
public class ComparatorDicOperater implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        // Casts without checks, so a list holding anything but DicOperater throws
        // ClassCastException.
        DicOperater d1 = (DicOperater) o1;
        DicOperater d2 = (DicOperater) o2;
        int flag = d1.getListNo().compareTo(d2.getListNo());
        if (flag == 0) {
            String s1 = d1.getId().split("_")[d1.getId().split("_").length - 1];
            String s2 = d2.getId().split("_")[d2.getId().split("_").length - 1];
            return Integer.valueOf(s1) - Integer.valueOf(s2);
        }
        return flag;
    }

}
