/*
 * Node of a MenuList: display lines, id, flag bits and neighbour links.
 */
package app.ui;

public final class MenuItem {

	public String[] lines;
	public int id;

	public int flags;
	public MenuItem next;

	public MenuItem prev;

	public MenuItem(MenuList menuList) {
	}
}
