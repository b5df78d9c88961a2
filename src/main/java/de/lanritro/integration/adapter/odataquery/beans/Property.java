/*
 * Binds one entity property from XML attributes (name, value, type, id flag), with nested Property
 * elements for structured values. The getters stand in for absent attributes: value and type
 * become "", isId becomes false, and children become an empty list. The fields themselves stay
 * null.
 */
package de.lanritro.integration.adapter.odataquery.beans;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.ListUtils;

/**
 * 
 * This class is used during the mapping from the request XML
 * to the values sent/retrieve to/from the ODATA service/entity.
 * 
 * The Property presents XML attributs of the entity property (field) 
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Property")
public class Property {
  
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String value;
  @XmlAttribute
  private String type;
  @XmlAttribute
  private Boolean isId;
  /**
   * This is recursive, so nested structures can go to any depth.
   */
  @XmlElement(name = "Property")
  private List<Property> properties;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * A missing value and value="" both read as "".
   */
  public String getValue() {
    return Optional.ofNullable(value).orElse("");
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * A missing type reads as "". If that empty string is passed to ODataTypeManager's lookups,
   * contains("") matches every type name, so getType returns the alphabetically first type rather
   * than null.
   */
  public String getType() {
    return Optional.ofNullable(type).orElse("");
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * This is false unless the attribute is present and set to true.
   */
  public Boolean getIsId() {
    return Optional.ofNullable(isId).orElse(Boolean.FALSE);
  }

  public void setIsId(Boolean isId) {
    this.isId = isId;
  }

  public List<Property> getProperties() {
    return Optional.ofNullable(properties).orElse(ListUtils.EMPTY_LIST);
  }

  public void setProperties(List<Property> properties) {
    this.properties = properties;
  }
  
}
