/*
 * Pairs a menu option id with the label shown for it.
 */
package com.pelrara.horizontalMenu;

class MenuOption
{
	int optionId;
	String label;
	
	MenuOption(int optionId, String label)
	{
		this.optionId = optionId;
		this.label = label;
	}
}
