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
 * Holds the entity set and the query parameters of the request.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryOptions")
public class QueryOptions {
  
  @XmlAttribute(required = true)
  private String entitySet;
  @XmlElement(name = "Parameter")
  private List<Parameter> parameters;

  public String getEntitySet() {
    return entitySet;
  }

  public void setEntitySet(String entitySet) {
    this.entitySet = entitySet;
  }

  public List<Parameter> getParameters() {
    // Unlike the Entity lists, this returns null when no Parameter element is present, so callers
    // must check it.
    return parameters;
  }

  public void setParameters(List<Parameter> parameters) {
    this.parameters = parameters;
  }
  
}
