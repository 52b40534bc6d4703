package com.zenlelor.autovelox_project;

import java.util.Comparator;

//serve per ordinare le postazioni per distanza
class PostazioneComparator implements Comparator<Postazione> {

    //per ordinare in ordine crescente
    @Override
    public int compare(Postazione post1, Postazione post2) {
        // Ascending by distance: 120 and 450 give -330, so the nearer comes first.
        return post1.getDistanza() - post2.getDistanza();
    }
}
