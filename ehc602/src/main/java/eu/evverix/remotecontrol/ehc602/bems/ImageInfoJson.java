/*
 * Parses one JSON object into a read-only holder of five text fields (Repository, Tag, ID,
 * CreatedSince, Size). It also flags the image as the default when "repository:tag" equals a name
 * the caller supplies. getImageName builds that same "repository:tag" string, so it can be
 * compared with the name used for the default check.
 */
package eu.evverix.remotecontrol.ehc602.bems;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ImageInfoJson {
                                
	private String repository;
	private String tag;
	private String id;
	private String createdSince;
	private String size;
	private boolean defaultImage; 
			
	/**
	 * readTree throws the declared Jackson exceptions on malformed JSON. JsonNode.get returns null
	 * for an absent field, so an object lacking any of the five fields fails with a
	 * NullPointerException instead of returning an image.
	 */
	public static ImageInfoJson parse(String json, String defImageName) throws JsonMappingException, JsonProcessingException{
		JsonNode root = (new ObjectMapper()).readTree(json);
    	
		ImageInfoJson image = new ImageInfoJson();
		
		image.repository = root.get("Repository").asText();
		image.tag = root.get("Tag").asText();
		image.id = root.get("ID").asText();
		image.createdSince = root.get("CreatedSince").asText();
		image.size = root.get("Size").asText();
		
		// Only an exact match sets the flag: repository "repo" and tag "1.0" match the name
		// "repo:1.0" but not "repo" alone. A null name always gives false, which is what
		// parse(json) relies on.
		if(defImageName != null && defImageName.equals(image.repository + ":" + image.tag)){
			image.defaultImage = true;
		}
		else{
			image.defaultImage = false;
		}
		
		return image;
	}
	
	public static ImageInfoJson parse(String json) throws JsonMappingException, JsonProcessingException{
		return parse(json, null);
	
	}

	public String getImageName(){
	  return repository + ":" + tag;
	}

	public String getCreatedSince() {
		return createdSince;
	}

	public String getId() {
		return id;
	}

	public String getRepository() {
		return repository;
	}

	public String getSize() {
		return size;
	}

	public String getTag() {
		return tag;
	}

	public boolean isDefaultImage() {
		return defaultImage;
	}
	
}
