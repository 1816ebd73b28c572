/*
 * Gender enum whose ToGenderType returns MALE only for exactly "male", with case counted, and
 * FEMALE otherwise, including for null.
 */
package org.brileno.lib.bean;

public enum GenderType {
	FEMALE("female"),
	MALE("male");
	
	private String gender;
	
	GenderType(String g){
		gender=g;
	}
	
	public GenderType ToGenderType(String type)
	{
		return (type != null && MALE.gender.equals(type))?MALE:FEMALE;
	}
	
	public String GetValue()
	{
		return this.gender;
	}
}
