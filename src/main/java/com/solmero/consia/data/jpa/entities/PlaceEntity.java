package com.solmero.consia.data.jpa.entities;

/**
 * A place the engine knows; captured events carry its id.
 */
public class PlaceEntity {
  private Long id;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
}
