/*
 * A checked exception for an unknown path; both constructors delegate to Exception.
 */
package com.dormeren.smartms.exception;

public class UnknowPathException extends Exception {

	private static final long serialVersionUID = 3902950935811045740L;
	
	public UnknowPathException(){
		super();
	}
	
	public UnknowPathException(String msg){
		super(msg);
	}

}
