package de.lanritro.integration.adapter.odataquery.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * This class is used to marshalling the response XML ("Response" root element),
 * holding the succeeded and the failed entities.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Response")
public class X4ODataResponse {

  /**
   * Each Entity becomes its own OKEntities element, with no wrapping element. A null list writes
   * nothing, so both lists stay absent from the XML until set.
   */
  @XmlElement(name = "OKEntities")
  private List<Entity> okEntities;
  @XmlElement(name = "FailEntities")
  private List<Entity> failEntities;

  public List<Entity> getOkEntities() {
    return okEntities;
  }

  public void setOkEntities(List<Entity> okEntities) {
    this.okEntities = okEntities;
  }

  public List<Entity> getFailEntities() {
    return failEntities;
  }

  public void setFailEntities(List<Entity> failEntities) {
    this.failEntities = failEntities;
  }
  
}
