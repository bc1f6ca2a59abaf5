/*
 * Six public String fields, so id, creation time and state are all carried as text.
 */
package com.talteto.bigfarmer.Datas;

/**从服务器获取消息bean*/
public class MessageItem{
	public String ID;
	public String CreateTime;
	public String TypeCode;
	public String ForeignKeyID;
	public String MessageState;
	public String Content;
}
