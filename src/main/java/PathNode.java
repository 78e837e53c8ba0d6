/**
 * An A*-style search node on the Game.cells grid. reset marks occupied or blocked cells closed,
 * and updateParent either opens an unvisited node or relaxes an open one, using the candidate's
 * cost plus 32. openNode and closeNode move nodes onto and off the shared Game.openList, and
 * totalCost is pathCost plus the heuristic.
 */
public final class PathNode {

    public PathNode parent;
    public byte state;
    public byte tileX;
    public byte tileY;
    public short pathCost;
    public short heuristic;
    public short totalCost;

    public PathNode(int gridX, int gridY) {
        // The stored indices are one more than the arguments, and every Game.cells and
        // Game.blocked lookup uses these shifted values.
        tileX = (byte)(gridX + 1);
        tileY = (byte)(gridY + 1);
    }

    public final void reset() {
        // Must run before each search so that stale parents and states from the previous search
        // are cleared.
        parent = null;
        if (Game.cells[tileX][tileY] != null || Game.blocked[tileX][tileY] != 0)
            state = 2;
        else
            state = 0;
    }

    // state 0: unvisited, 1: in the open list, 2: closed or impassable
    public final void updateParent(PathNode candidate, PathNode goal) {
        switch (state) {
            case 0:
                openNode();
                parent = candidate;
                pathCost = (short)(candidate.pathCost + 32);
                heuristic = heuristicDistance(tileX * 32, tileY * 32, goal.tileX * 32, goal.tileY * 32);
                totalCost = (short)(pathCost + heuristic);
                break;
            case 1:
                int newCost = candidate.pathCost + 32;
                if (newCost < pathCost) {
                    parent = candidate;
                    pathCost = (short)newCost;
                    totalCost = (short)(pathCost + heuristic);
                }
                break;
            default:
                break;
        }
    }

    public final void openNode() {
        Game.openList.addElement(this);
        state = 1;
    }

    public final void closeNode() {
        Game.openList.removeElement(this);
        state = 2;
    }

    private static short heuristicDistance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        // The shift applies to the whole sum, so dx 64 and dy 32 give (64+32+64)/2 = 80.
        return (short)(dx + dy + Math.max(dx, dy) >> 1);
    }
}
