package com.calsano.mge.json;

import java.util.List;

/**
 * Server reply for a game list: {"gamelists":[...]}.
 */
public class GameList {
    private List<GameItem> gamelists;

    public GameList() {
    }

    public List<GameItem> getGamelists() {
        return gamelists;
    }

    public void setGamelists(List<GameItem> gamelists) {
        this.gamelists = gamelists;
    }
}
