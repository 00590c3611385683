/*
 * SAX handler that reads a server reply into a ResponseMessage. startElement raises a flag for
 * each known tag, characters appends text to the buffer of every raised flag, and endElement
 * clears the flag and converts the collected text into the matching message field. The buffers are
 * never reset, so one instance should parse one reply.
 */
package pt.beware.surveys.online;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pt.beware.surveys.misc.ResponseMessage;

public class ResponseParser extends DefaultHandler {
	
	private ResponseMessage response;
	
	// states
	private boolean inResponse = false;
	private boolean inResult = false;
	private boolean inSettings = false;
	private boolean inRestart = false;
	private boolean inErrorCode = false;
	private boolean inErrorMessage = false;
	
	// values
	private String error_message = "";
	private String error_code = "";
	private String restart = "";
	private String result = "";
	
	public ResponseParser(){
		response = new ResponseMessage();
	}
	
	public ResponseMessage getResponse(){
		return response;
	}
	
	// element started
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("Response")) {
			inResponse = true;
		}
		
		else if (localName.equals("result")){
			inResult = true;
		}
		
		else if (localName.equals("setings")){
			inSettings = true;
		}
		
		else if (localName.equals("restart")){
			inRestart = true;
		}
		
		else if (localName.equals("errorcode")){
			inErrorCode = true;
		}
		
		else if (localName.equals("errormessage")){
			inErrorMessage = true;
		}
		

	}

	// element ended
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("Response")) {
			inResponse = false;
		}
		
		else if (localName.equals("result")){
			inResult = false;
			// Boolean.valueOf ignores letter case: "TRUE" gives true, while "1", empty text or
			// padded text such as " true" gives false.
			response.setResult(Boolean.valueOf(result));
		}
		
		else if (localName.equals("setings")){
			inSettings = false;
		}
		
		else if (localName.equals("restart")){
			inRestart = false;
			response.setRestart(Boolean.parseBoolean(restart));
		}
		
		else if (localName.equals("errorcode")){
			inErrorCode = false;
			// Empty or padded text, as in " 3", makes parseInt throw NumberFormatException, which
			// ends the whole parse.
			response.setErrorCode(Integer.parseInt(error_code));
		}
		
		else if (localName.equals("errormessage")){
			inErrorMessage = false;
			response.setErrorMessage(error_message);
		}
		
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// A single text node may arrive over several calls, so each chunk is appended rather than
		// assigned.
		String t = new String(ch, start, length);
		
		if (inErrorCode){
			error_code += t;
		}
	
		if (inErrorMessage){
			error_message += t;
		}
		
		if (inResult){
			result += t;
		}
		
		if (inRestart){
			restart += t;	
		}
		
	}
}
