/*
 * Binds an entity element of the request or response XML: its qualified name and entity set come
 * from required attributes, and its children go into two lists of Property. Because access is by
 * field, JAXB reads and writes the fields directly, bypassing the getters. Singleton inherits
 * everything here.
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
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Entity")
public class Entity {
  
  @XmlAttribute(required = true)
  private String qualifiedName;
  @XmlAttribute(required = true)
  private String entitySet;
  @XmlElement(name = "Property")
  private List<Property> properties;
  /**
   * "Collection" children use the same Property type as "Property" children but are kept in a
   * separate list.
   */
  @XmlElement(name = "Collection")
  private List<Property> propertiesCollection;

  public String getQualifiedName() {
    return qualifiedName;
  }

  public void setQualifiedName(String qualifiedName) {
    this.qualifiedName = qualifiedName;
  }

  public String getEntitySet() {
    return entitySet;
  }

  public void setEntitySet(String entitySet) {
    this.entitySet = entitySet;
  }

  /**
   * When no child element was read, this returns a shared empty list, so callers can loop without
   * a null check. Adding to that list does not store anything in this entity; call the setter
   * instead.
   */
  public List<Property> getProperties() {
    return Optional.ofNullable(properties).orElse(ListUtils.EMPTY_LIST);
  }

  public void setProperties(List<Property> properties) {
    this.properties = properties;
  }

  public List<Property> getPropertiesCollection() {
    return Optional.ofNullable(propertiesCollection).orElse(ListUtils.EMPTY_LIST);
  }

  public void setPropertiesCollection(List<Property> propertiesCollection) {
    this.propertiesCollection = propertiesCollection;
  }
  
}
