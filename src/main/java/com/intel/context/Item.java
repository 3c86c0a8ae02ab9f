package com.intel.context;

import com.intel.common.JsonData;

/**
 * A plain mutable holder with no validation, so every field may be null. Times are kept as strings
 * exactly as given, with no parsing or format check.
 */
public class Item {
    private String id;
    private ResourceType contextType;
    private String owner;
    private String provider;
    /**
     * Client and server times are held separately, and nothing here compares or reconciles them.
     */
    private String clientCreatedTime;
    private String serverCreatedTime;
    private String serverModifiedTime;
    /**
     * Held by reference, so later changes to the caller's JsonData show up through getValue.
     */
    private JsonData value;

    /**
     * Leaves every field null until the setters are called.
     */
    public Item() { }

    /**
     * Constructor for the Item object.
     * 
     * @param id
     *            The id.
     * @param contextType
     *            Type of context that was used to create the item.
     * @param owner
     *            The owner.
     * @param provider
     *            The id from the app that created the item.
     * @param clientCreatedTime
     *            Time the item was created in the client app.
     * @param value
     *            The context data that is going to be stored.
     */
    public Item(String id, ResourceType contextType, String owner, String provider, String clientCreatedTime, JsonData value) {
        // Fields go through the setters, so any logic later added to a setter also applies during
        // construction.
        this.setId(id);
        this.setContextType(contextType);
        this.setOwner(owner);
        this.setProvider(provider);
        this.setClientCreatedTime(clientCreatedTime);
        this.setValue(value);
    }

    /**
     * Sets item identifier.
     * 
     * @param id
     *            The id.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets item identifier.
     * 
     * @return the id.
     */
    public String getId() {
        return this.id;
    }

    /**
     * Sets item context type.
     * 
     * @param contextType
     *            ResourceType that defines what's being sent on value field.
     */
    public void setContextType(ResourceType contextType) {
        this.contextType = contextType;
    }

    /**
     * Gets item context type.
     * 
     * @return ResourceType context type.
     */
    public ResourceType getContextType() {
        return this.contextType;
    }

    /**
     * Sets item owner identifier.
     * 
     * @param owner
     *            The owner.
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Gets item owner identifier.
     * 
     * @return the owner.
     */
    public String getOwner() {
        return this.owner;
    }

    /**
     * Sets item provider identifier.
     * 
     * @param provider
     *            The application identifier that generated this item.
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Gets item provider identifier.
     * 
     * @return the provider.
     */
    public String getProvider() {
        return this.provider;
    }

    /**
     * Sets item creation time from the client.
     * 
     * @param clientCreatedTime
     *            The creation time according to the client.
     */
    public void setClientCreatedTime(String clientCreatedTime) {
        this.clientCreatedTime = clientCreatedTime;
    }

    /**
     * Gets item creation time from the client.
     * 
     * @return the time the item was created according to the client application.
     */
    public String getClientCreatedTime() {
        return this.clientCreatedTime;
    }

    /**
     * Sets item creation time according to the server.
     * 
     * @param serverCreatedTime
     *            The creation time according to the server.
     */
    public void setServerCreatedTime(String serverCreatedTime) {
        this.serverCreatedTime = serverCreatedTime;
    }

    /**
     * Gets item creation time according to the server.
     * 
     * @return The creation time according to the server.
     */
    public String getServerCreatedTime() {
        return this.serverCreatedTime;
    }

    /**
     * Sets item modification time according to the server.
     * 
     * @param serverModifiedTime
     *            The modification time according to the server.
     */
    public void setServerModifiedTime(String serverModifiedTime) {
        this.serverModifiedTime = serverModifiedTime;
    }

    /**
     * Gets item modification time according to the server.
     * 
     * @return The modification time according to the server.
     */
    public String getServerModifiedTime() {
        return this.serverModifiedTime;
    }

    /**
     * Sets item value.
     * 
     * @param value
     *            The value.
     */
    public void setValue(JsonData value) {
        this.value = value;
    }

    /**
     * Context Service item value.
     * 
     * @return the context information.
     */
    public JsonData getValue() {
        return this.value;
    }

}
