/*
 * Minimal JPA entity with a generated Long key and a name, which the DAO test sorts, filters and
 * edits. JPA needs the no-argument constructor to load rows.
 */
package it.eng.bms.persistence.spring.jpa;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Test entity for JpaBaseDAOImplTest.
 */
@Entity
public class Item {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	public Item() {
	}

	public Item(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
