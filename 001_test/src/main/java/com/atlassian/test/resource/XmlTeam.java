/*
 * JAXB-bound team record whose public id, name and created fields serialize as XML elements.
 */
package com.atlassian.test.resource;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XmlTeam {
    @XmlElement
    public long id;
    @XmlElement
    public String name;
    @XmlElement
    public String created;
}
