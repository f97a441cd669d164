/*
 * Holds the username and password that DiffusionClient passes to its transport when connect runs.
 * Either value can be replaced through the setters.
 */
package com.dortaria.j2me.diffusion;

public class DiffusionClientCredentials{
	
	private String theUsername;
	private String thePassword;
	
	public DiffusionClientCredentials(String username, String password){
		theUsername = username;
		thePassword = password;
	}
	
	public String getUsername(){
		return theUsername;
	}
	
	public void setUsername(String username){
		theUsername = username;
	}
	
	public String getPassword(){
		return thePassword;
	}
	
	public void setPassword(String password){
		thePassword = password;
	}
}
