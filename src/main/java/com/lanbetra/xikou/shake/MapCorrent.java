/*
 * Keeps the millions part of the input and rescales the remainder from millionths into 3600ths.
 */
package com.lanbetra.xikou.shake;

public class MapCorrent {
public int GetAreaPosition(int GpsCoordinate){
	int nDegree ;
	int nSecond ;
	
	nDegree= (GpsCoordinate/1000000) * 1000000;
	nSecond = (int) (3600 * ( (double)(GpsCoordinate - nDegree) * 0.000001) );
	return nDegree + nSecond;
}

}
