/*
 * Holds one header title and its MyNomineeModel list for ExpandListAdapter. The list is kept by
 * reference and stays null until setList is called, and the adapter's size call needs it set.
 */
package com.lanvivel.android.clove.ui.guardianinvite;

import lanvivel.commons.model.server.MyNomineeModel;

import java.util.ArrayList;

public class Group {

    private String title;
    private ArrayList<MyNomineeModel> list;

    public String getTitle() {
        return title;
    }

    public void setTitle(String sub) {
        this.title = sub;
    }

    public ArrayList<MyNomineeModel> getList() {
        return list;
    }

    public void setList(ArrayList<MyNomineeModel> list) {
        this.list = list;
    }

}
