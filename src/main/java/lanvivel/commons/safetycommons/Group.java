/*
 * Holds a titled list of nominee models; getList returns the stored list itself, so changes
 * through it change the group.
 */
package lanvivel.commons.safetycommons;

import lanvivel.commons.model.server.MyNomineeModel;

import java.util.ArrayList;

public class Group
{

	private String title;
	private ArrayList<MyNomineeModel> list;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public ArrayList<MyNomineeModel> getList()
	{
		return list;
	}
}
