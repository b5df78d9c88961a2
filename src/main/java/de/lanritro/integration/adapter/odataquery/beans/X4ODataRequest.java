package de.lanritro.integration.adapter.odataquery.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * This class is used to unmarshalling the request XML ("Request" root element).
 * 
 * Elements list:
 * ----------
 * - Entity: list of entities
 * - Singleton: a single entity
 * - Function: the function to call
 * - QueryOptions: entity set and query parameters
 *
 **/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Request")
public class X4ODataRequest {

  /**
   * Every field stays null when its element is absent, and nothing here requires any of them, so
   * callers must check each one.
   */
  @XmlElement(name = "Entity")
  private List<Entity> entities;
  /**
   * Holds at most one Singleton element, unlike the Entity list.
   */
  @XmlElement(name = "Singleton")
  private Singleton singleton;
  @XmlElement(name = "Function")
  private Function function;
  @XmlElement(name = "QueryOptions")
  private QueryOptions query;

  public List<Entity> getEntities() {
    return entities;
  }

  public void setEntities(List<Entity> entities) {
    this.entities = entities;
  }

  public Singleton getSingleton() {
    return singleton;
  }

  public void setSingleton(Singleton singleton) {
    this.singleton = singleton;
  }

  public Function getFunction() {
    return function;
  }

  public void setFunction(Function function) {
    this.function = function;
  }

  public QueryOptions getQuery() {
    return query;
  }

  public void setQuery(QueryOptions query) {
    this.query = query;
  }
  
}
