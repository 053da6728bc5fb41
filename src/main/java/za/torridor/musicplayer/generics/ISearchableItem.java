package za.torridor.musicplayer.generics;

import java.io.Serializable;

/**
 * Interface for items to be display in the 'Search Area' of the search bar 
 * based on providing display text as well as implementing matching logic based on text entered by user
 */
public interface ISearchableItem extends Serializable {

	/**
	 * Text shown for this item in the search area.
	 */
	public abstract String getSearchDisplayText();

	/**
	 * Decides whether this item matches what the user typed.
	 */
	public abstract boolean matches(String userEnteredText);

}
