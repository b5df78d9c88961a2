package de.lanritro.integration.adapter.odataquery.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * This class is used during the mapping from the request XML
 * to the values sent/retrieve to/from the ODATA service/entity.
 * 
 * This is simply identical to Entity class, mapped from the Singleton element.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Singleton")
public class Singleton extends Entity {
  
  }
