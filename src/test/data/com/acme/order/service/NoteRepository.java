/*
 * Declares a repository outside service.repository. The join-query build compiles it first and
 * expects the generator to leave it alone.
 */
package com.acme.order.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;

// outside service.repository
public interface NoteRepository {

    @Query(value = "select note from t_note", nativeQuery = true)
    Page<Object[]> findNotes(Pageable pageable);
}
