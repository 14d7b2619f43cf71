/*
 * Holds one line of "docker ps --format json" output, read with Jackson from the ID, Image, Names,
 * State and Status keys. Instances are made only by parse and are read-only afterwards.
 */
package eu.evverix.remotecontrol.ehc602.bems;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ContainerInfoJson {
	private String id;
	private String image;
	private String name;
	private String state;
	private String status;
	
	public static ContainerInfoJson parse(String json) throws JsonMappingException, JsonProcessingException 
	{
		ContainerInfoJson info = new ContainerInfoJson();
		
        // parse json string
		JsonNode rootNode = (new ObjectMapper()).readTree(json);
		
		// fill object members
		info.id = rootNode.get("ID").asText();
		info.image = rootNode.get("Image").asText();
		info.name = rootNode.get("Names").asText();
		info.state = rootNode.get("State").asText();
		info.status = rootNode.get("Status").asText();
	
		return info;
	}
	
	/**
	 * An overload, not an override of Object.equals; exact match, so "img" and "img:latest"
	 * differ.
	 */
	public boolean equals(String fullImageName) {
		return image.equals(fullImageName);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public String getState() {
		return state;
	}

	public String getStatus() {
		return status;
	}
}
