package de.lanritro.integration.adapter.odataquery.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * This class is used during the mapping from the request XML
 * to the values sent/retrieve to/from the ODATA service/entity.
 * 
 * One query option: its name and value, or the Item elements that
 * expand and select join.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameter")
public class Parameter {
  
  @XmlAttribute(required = true)
  private String name;
  @XmlAttribute
  private String value;
  @XmlElement(name = "Item")
  private List<String> items;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public List<String> getItems() {
    return items;
  }
  
}
