/*
 * Holds a stream, item or video record's ids, title, type and nested sub-records.
 */
package com.beltator.marathicinemanatak.fragments;

import java.util.ArrayList;

public class IndexRecord {
    String idStream;
    String idItem;
    String idVideo;
    String title;
    String type;
    ArrayList<IndexRecord> subItems;
}
