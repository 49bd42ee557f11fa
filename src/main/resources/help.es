MEN\u00da
2/8, arriba/
abajo: mover
5, tecla izq.:
elegir
Tecla derecha:
volver
CARRERA
6/derecha: m\u00e1s
r\u00e1pido
4/izquierda:
m\u00e1s lento
2/arriba, 8/
abajo: carril
*: sonido s\u00ed/no
Tecla men\u00fa:
pausa
Tres coches.
Una carrera m\u00e1s
r\u00e1pida se
guarda.
NOMBRE
2-9: letras
* o #: borrar
arriba/abajo:
otro campo
Tecla izq.:
enviar
