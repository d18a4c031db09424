package unnamed;

public interface PoseTable {

    /**
     * Each row holds x, y pairs for one to five points.
     */
    short[][] poses = createPoses();
    
    short[][] defaultPoses = {
        {265, 205},
        {265, 180, 290, 240},
        {290, 150, 265, 200, 290, 250}
    };

    static short[][] createPoses() {
        return new short[][]{
            {70, 165},
            {70, 160, 70, 220},
            {70, 140, 70, 200, 70, 260},
            {70, 140, 105, 180, 105, 220, 70, 260},
            {70, 140, 105, 170, 70, 200, 105, 230, 70, 260}
        };
    }
}
