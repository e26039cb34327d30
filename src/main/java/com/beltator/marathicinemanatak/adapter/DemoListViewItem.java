package com.beltator.marathicinemanatak.adapter;

/**
 * The simplest interface for items shown in a demo list view.
 */
public interface DemoListViewItem {

    /**
     * Label shown for the item in the list.
     */
    public String getTitle();
    
    public String getDisabledText();
    
    public boolean isEnabled();

}
