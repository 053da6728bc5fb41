/*
 * Items that match search text and supply display text; serializable.
 */
package za.torridor.shared.activities;

import java.io.Serializable;

public interface ISearchableItem extends Serializable
{	
	boolean matches(String searchText);
	String getSearchDisplayText();
}
