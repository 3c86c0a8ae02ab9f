/*
 * Plain holder for the description of a context type: an identifier, category, language, short
 * name, documentation text and a JSON value schema. Item keeps one as its contextType and
 * Context.getSupportedTypes reports a list of them. There is no no-argument constructor, so every
 * instance is built with all six values. Each field has a setter and a getter, and nothing is
 * checked or converted on the way in or out.
 */
package com.intel.context;

import com.intel.common.JsonData;

public class ResourceType {

    private String identifier;
    private String category;
    private String language;
    private String shortName;
    private String documentation;
    /**
     * The schema is held as JsonData rather than text, so callers read it through JsonData
     * accessors.
     */
    private JsonData valueSchema;
    
    /**
     * Constructor for the ResourceType object.
     * 
     * @param identifier
     *            Context type identifier (URI)
     * @param category
     * @param language
     * @param shortName
     * @param documentation
     * @param valueSchema
     */
    public ResourceType(String identifier, String category, String language, String shortName,
            String documentation, JsonData valueSchema) {
        // The constructor goes through the setters, so a value set at construction is stored
        // exactly as a later setter call would store it.
        this.setIdentifier(identifier);
        this.setCategory(category);
        this.setLanguage(language);
        this.setShortName(shortName);
        this.setDocumentation(documentation);
        this.setValueSchema(valueSchema);
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Gets context type identifier (URI)
     */
    public String getIdentifier() {
        return this.identifier;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return this.category;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return this.shortName;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    public String getDocumentation() {
        return this.documentation;
    }

    public void setValueSchema(JsonData valueSchema) {
        this.valueSchema = valueSchema;
    }

    public JsonData getValueSchema() {
        return this.valueSchema;
    }

}
