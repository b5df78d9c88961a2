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
 * Holds the name of the function to call and its parameters.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Function")
public class Function {
  
  @XmlAttribute(required = true)
  private String name;
  @XmlElement(name = "Property")
  private List<Property> properties;

  public String getName() {
    return name;
  }

  /**
   * Same rule as the Entity lists: never null, and the empty default is immutable.
   */
  public List<Property> getProperties() {
    return Optional.ofNullable(properties).orElse(ListUtils.EMPTY_LIST);
  }
  
}
