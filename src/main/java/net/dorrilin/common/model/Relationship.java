/*
 * Maps one database row that links an account to a related person. Each row is tagged as student,
 * parent or other and holds that person's id, name and whether they may view the account. The
 * three-argument constructor builds a row from a JSON object, while ORMLite uses the empty
 * constructor and the fields when reading rows back.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable(tableName = "Relationship")
public class Relationship
{
	/**
	 * toString gives display labels. OTHER has no case of its own and takes the default label.
	 */
	public static enum Type
	{
		STUDENT, PARENT, OTHER;
		
		@Override
		public String toString()
		{
			String s;
			
			switch(this)
			{
				case STUDENT:
					s = "Students";
					break;
				case PARENT:
					s = "Parents/Guardians";
					break;
				default:
					s = "Unknown";
					break;
			}
			
			return s;
		}
	}
	
	/**
	 * Assigned by the database on insert.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private int id;
	
	/**
	 * The upstream account
	 */
	@DatabaseField(columnName = "accountID", foreign = true, uniqueCombo = true)
	private Account account;
	
	/**
	 * Stored by constant name, so renaming a constant stops saved rows from matching. Together
	 * with account and relativeID it forms a unique combination, so an account holds at most one
	 * row per type and relative.
	 */
	@DatabaseField(dataType = DataType.ENUM_STRING, uniqueCombo = true)
	private Type type;
	
	/**
	 * Relativity
	 */
	@DatabaseField(uniqueCombo = true)
	private int relativeID;
	@DatabaseField
	private String relativeName;
	
	/**
	 * Viewable
	 */
	@DatabaseField
	private boolean viewable;
	
	public Relationship()
	{
	}
	
	/**
	 * Missing keys fall back to org.json defaults: id 0, name empty string, viewable false. The
	 * foreign column stores the upstream account's id.
	 */
	public Relationship(Account upstream, Type type, JSONObject fromJSON)
	{
		account = upstream;
		this.type = type;
		
		relativeID = fromJSON.optInt("id");
		relativeName = fromJSON.optString("name");
		viewable = fromJSON.optBoolean("canViewAccount");
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public Account getAccount()
	{
		return account;
	}
	
	public void setAccount(Account upstream)
	{
		account = upstream;
	}
	
	public int getRelativeID()
	{
		return relativeID;
	}
	
	public void setRelativeID(int relativeID)
	{
		this.relativeID = relativeID;
	}
	
	public String getRelativeName()
	{
		return relativeName;
	}
	
	public void setRelativeName(String relativeName)
	{
		this.relativeName = relativeName;
	}
	
	public Type getType()
	{
		return type;
	}
	
	public void setType(Type type)
	{
		this.type = type;
	}
	
	public boolean isViewable()
	{
		return viewable;
	}
	
	public void setViewable(boolean viewable)
	{
		this.viewable = viewable;
	}
}
