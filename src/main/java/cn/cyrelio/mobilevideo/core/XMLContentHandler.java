/*
 * Turns each Node element of a parsed XML document into one row of the in-memory node table. The
 * SAX parser drives startElement. It reads the element's attributes and fills in defaults for the
 * optional ones. It then formats them as a comma-separated SQL value list and hands it to
 * DatabaseAdapter.insert. The other callbacks do nothing.
 */
package cn.cyrelio.mobilevideo.core;

import cn.cyrelio.mobilevideo.service.DatabaseAdapter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XMLContentHandler extends DefaultHandler
{
	/**
	 * Rows land in whatever database the static DatabaseAdapter.mMemoryDb holds at insert time,
	 * because insert reads that static field and not this reference's own state.
	 */
	private DatabaseAdapter dbAdapter=DatabaseAdapter.getDefault();

	@Override	
	public void startDocument() throws SAXException {	
		
	}
	@Override	
	public void endDocument() throws SAXException {	
		super.endDocument();	
	}
	@Override	
	public void characters(char[] ch, int start, int length) throws SAXException {
		
	}	
	
	@Override	
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
		// Matching uses localName, which SAX parsers fill in only when namespace-aware; every
		// other element is passed over without effect.
		if ("Node".equals(localName)) {
			// ID and NodeType are required: Integer.parseInt throws NumberFormatException when
			// either attribute is absent or not a number, which ends the parse.
			int NodeID=Integer.parseInt(attributes.getValue("ID")); 
			String Name=attributes.getValue("Name");
			int NodeType=Integer.parseInt(attributes.getValue("NodeType"));
			// Channel nodes (type 4) with an ID above 4 are skipped; e.g. NodeType=4, ID=5 adds no
			// row, while NodeType=4, ID=3 does.
			if(NodeType==4 && NodeID>4){
				return;
			}
			
			// Optional attributes fall back to defaults: ParentID, InforID, IsStart and Played to
			// 0, and CloudCtrl, Listen and Talk to 1.
			int ParentID = 0;
			if(attributes.getValue("ParentID")!=null){
				ParentID=Integer.parseInt(attributes.getValue("ParentID")); 
			}
			int InforID=0;		
			String strVdoType="";
			if(attributes.getValue("InforID")!=null){
				InforID=Integer.parseInt(attributes.getValue("InforID")); 				
				// HardVer is read only when InforID is present; when either is missing it stays an
				// empty string.
				if(attributes.getValue("HardVer")!=null){
					strVdoType=attributes.getValue("HardVer");
				}
			}			
			
			int IsStart=0;
			if(attributes.getValue("IsStart")!=null){
				IsStart=Integer.parseInt(attributes.getValue("IsStart"));
			}
			
			int CloudCtrl=1; //缺省认为可以操作
			if(attributes.getValue("CloudCtrl")!=null){
				CloudCtrl=Integer.parseInt(attributes.getValue("CloudCtrl"));
			}
			
			int Listen=1;
			if(attributes.getValue("Listen")!=null){
				Listen=Integer.parseInt(attributes.getValue("Listen")); 
			}
			
			int Talk=1;
			if(attributes.getValue("Talk")!=null){
				Talk=Integer.parseInt(attributes.getValue("Talk")); 
			}
			
			//表示该通道是否已正常注册
 			int Played=0;
			if(attributes.getValue("Played")!=null){
				Played=Integer.parseInt(attributes.getValue("Played")); 
			}
			// quotes are doubled so the text stays inside its SQL literal
			String values = NodeID 
 					 + ",\'" + String.valueOf(Name).replace("'", "''") + "\'" 
 					 + "," + NodeType 
 					 + "," + ParentID 
 					 + "," + InforID
 					 + "," + -1 //设备在线状态
 					 + "," + IsStart //通道开
 					 + "," + CloudCtrl
					 + "," + Listen
 					 + "," + Talk
 					 + "," + Played
					 + "," + "\'" + String.valueOf(strVdoType).replace("'", "''") + "\'";
 			
 			// The list follows the order nodeID, name, type, parentID, inforID, state (always -1),
 			// isStart, CloudCtrl, Listen, Talk, Played, HardVer, with only name and HardVer
 			// quoted.
 			dbAdapter.insert(values);
			
		}
		
	}
	@Override	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
	}

}
