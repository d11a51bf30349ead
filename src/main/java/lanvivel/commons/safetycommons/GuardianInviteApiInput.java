/*
 * Gathers contact items into a list that stays null until the first addContact call creates it.
 */
package lanvivel.commons.safetycommons;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContactItem;

public class GuardianInviteApiInput
{
	List<ContactItem> contacts;


	public void addContact(ContactItem contactItem)
	{
		if(contacts == null)
		{
			contacts = new ArrayList<ContactItem>();

		}

		contacts.add(contactItem);

	}

}
